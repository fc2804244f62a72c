package com.lansatra.memleak.views;

import com.lansatra.mc.memleak.ui.Messages;
import com.lansatra.memleak.IArrayInfo;
import com.lansatra.memleak.IArraySizeInfo;

import java.awt.BorderLayout;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.eclipse.osgi.util.NLS;

/**
 * The largest arrays of one array type: each array with its size and length, largest first.
 */
public class LargestArraysView extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JLabel m_title = new JLabel();

	private final ArraysTableModel m_model = new ArraysTableModel();

	public LargestArraysView() {
		super(new BorderLayout());
		add(m_title, BorderLayout.NORTH);
		add(new JScrollPane(new JTable(m_model)), BorderLayout.CENTER);
	}

	public void showArrays(String typeName, IArraySizeInfo[] sizes) {
		IArraySizeInfo[] sorted = sizes.clone();
		// IArraySizeInfo orders by size; largest first.
		Arrays.sort(sorted, java.util.Collections.reverseOrder());
		m_title.setText(NLS.bind(Messages.LargestArrays_HEADER, typeName, Integer.valueOf(sorted.length)));
		m_model.setSizes(sorted);
	}

	public JTable getTable() {
		return (JTable) ((JScrollPane) getComponent(1)).getViewport().getView();
	}

	private static class ArraysTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		private static final String[] COLUMNS = { Messages.LargestArrays_COLUMN_ARRAY,
				Messages.LargestArrays_COLUMN_SIZE, Messages.LargestArrays_COLUMN_LENGTH };

		private IArraySizeInfo[] m_sizes = IArraySizeInfo.EMPTY_ARRAY;

		void setSizes(IArraySizeInfo[] sizes) {
			m_sizes = sizes;
			fireTableDataChanged();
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
				return Long.valueOf(array.getLength());
			}
		}
	}
}
