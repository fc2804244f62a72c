package com.lansatra.memleak.views;

import com.lansatra.mc.memleak.ui.Messages;
import com.lansatra.memleak.IArrayInfo;
import com.lansatra.memleak.IArraySizeInfo;
import com.lansatra.memleak.IMemLeak;
import com.lansatra.memleak.application.MemleakAppContext;

import java.awt.BorderLayout;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.eclipse.osgi.util.NLS;

/**
 * The largest arrays of one array type: each array with its size and length, largest first.
 */
public class LargestArraysView extends JPanel {
	private static final long serialVersionUID = 1L;

	private final MemleakAppContext m_context;

	private final JLabel m_title = new JLabel();

	private final ArraysTableModel m_model = new ArraysTableModel();

	private final JTable m_table = new JTable(m_model);

	public LargestArraysView(MemleakAppContext context) {
		super(new BorderLayout());
		m_context = context;
		add(m_title, BorderLayout.NORTH);
		add(new JScrollPane(m_table), BorderLayout.CENTER);
	}

	public void showArrays(String typeName, IArraySizeInfo[] sizes) {
		final IArraySizeInfo[] sorted = sizes.clone();
		// IArraySizeInfo orders largest first.
		Arrays.sort(sorted);
		final long[] lengths = new long[sorted.length];
		for (int i = 0; i < sorted.length; i++) {
			lengths[i] = sorted[i].getArrayInfo().getLength();
		}
		m_title.setText(NLS.bind(Messages.LargestArrays_HEADER, typeName, Integer.valueOf(sorted.length)));
		m_model.setSizes(sorted, lengths);
		// The server leaves the lengths out of the list (-1). Asking for them takes a while, so it
		// is done aside, and each length is shown as it comes.
		final IMemLeak memLeak = m_context.getUtil().getJRockitMemoryLeakSystem();
		if (memLeak == null) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i < sorted.length && m_model.isListing(sorted); i++) {
					if (lengths[i] < 0) {
						try {
							final long length = memLeak.getArrayLength(sorted[i].getArrayInfo());
							final int row = i;
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									m_model.setLength(sorted, row, length);
								}
							});
						} catch (Exception e) {
							// Collected meanwhile, or the connection is gone: the length stays
							// unknown.
						}
					}
				}
			}
		}, "Array-lengths").start(); //$NON-NLS-1$
	}

	/** The table of arrays: array, size in bytes, length. */
	public JTable getTable() {
		return m_table;
	}

	private static class ArraysTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		private static final String[] COLUMNS = { Messages.LargestArrays_COLUMN_ARRAY,
				Messages.LargestArrays_COLUMN_SIZE, Messages.LargestArrays_COLUMN_LENGTH };

		private volatile IArraySizeInfo[] m_sizes = IArraySizeInfo.EMPTY_ARRAY;

		private long[] m_lengths = new long[0];

		void setSizes(IArraySizeInfo[] sizes, long[] lengths) {
			m_sizes = sizes;
			m_lengths = lengths;
			fireTableDataChanged();
		}

		/** Whether these are the arrays shown (not replaced by another type's). */
		boolean isListing(IArraySizeInfo[] sizes) {
			return m_sizes == sizes;
		}

		void setLength(IArraySizeInfo[] sizes, int row, long length) {
			if (m_sizes == sizes) {
				m_lengths[row] = length;
				fireTableCellUpdated(row, 2);
			}
		}

		public int getRowCount() {
			return m_sizes.length;
		}

		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return column == 0 ? String.class : Long.class;
		}

		public Object getValueAt(int row, int column) {
			IArrayInfo array = m_sizes[row].getArrayInfo();
			switch (column) {
			case 0:
				return array.getClassInfo().getName() + " @" + array.getObjectId();
			case 1:
				return Long.valueOf(m_sizes[row].getSize());
			default:
				// Unknown (yet): empty.
				return m_lengths[row] >= 0 ? Long.valueOf(m_lengths[row]) : null;
			}
		}
	}
}
