package com.lansatra.memleak.inspect;

import com.lansatra.mc.memleak.ui.Messages;
import com.lansatra.memleak.IClassRef;
import com.lansatra.memleak.IFieldValue;
import com.lansatra.memleak.IMemLeak;
import com.lansatra.memleak.IObjectInfo;
import com.lansatra.memleak.IObjectSpecifier;
import com.lansatra.memleak.IRelationshipInfo;
import com.lansatra.memleak.IValue;
import com.lansatra.memleak.LimitedNumber;
import com.lansatra.memleak.Policy;
import com.lansatra.memleak.graph.model.DefaultGraphNode;
import com.lansatra.memleak.model_impl.MemleakModel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.eclipse.osgi.util.NLS;

/**
 * Shows what is known of a node of a graph: for a type, the instances of it that hold the type it
 * refers to, with the heap each keeps alive; for an object, its fields or array elements and the
 * heap it keeps alive. A selected row holding an object is an instance selected.
 */
public class GraphNodeInspectPanel extends JPanel {

	private static final long serialVersionUID = 2838618062513009385L;

	private static final String EMPTY_CARD = "empty";

	private static final String TABLE_CARD = "table";

	/** At most this many instances or array elements are listed */
	private static final int MAX_ROWS = 200;

	/** Keep-alive sizes are walked up to this many bytes */
	private static final long KEEP_ALIVE_LIMIT = 256L << 20;

	private final MemleakModel m_memleakModel;

	private final CardLayout m_cardLayout = new CardLayout();

	private final JLabel m_title = new JLabel();

	private final RowModel m_rows = new RowModel();

	private final JTable m_table = new JTable(m_rows);

	private final List<GraphNodeInspectorSelectionListener> m_listeners = new ArrayList<GraphNodeInspectorSelectionListener>();

	private boolean m_showingEmptyCard;

	/** Shows the last node again */
	private Runnable m_lastShown;

	private static class RowModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		String[] m_columns = new String[0];

		List<Object[]> m_values = new ArrayList<Object[]>();

		List<IObjectInfo> m_objects = new ArrayList<IObjectInfo>();

		void set(String[] columns, List<Object[]> values, List<IObjectInfo> objects) {
			m_columns = columns;
			m_values = values;
			m_objects = objects;
			fireTableStructureChanged();
		}

		public int getRowCount() {
			return m_values.size();
		}

		public int getColumnCount() {
			return m_columns.length;
		}

		public String getColumnName(int column) {
			return m_columns[column];
		}

		public Object getValueAt(int row, int column) {
			return m_values.get(row)[column];
		}
	}

	public GraphNodeInspectPanel(MemleakModel memleakModel, String emptyMessage) {
		m_memleakModel = memleakModel;
		setLayout(m_cardLayout);
		add(new JLabel(emptyMessage, JLabel.CENTER), EMPTY_CARD);
		JPanel tablePanel = new JPanel(new BorderLayout());
		m_title.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
		tablePanel.add(m_title, BorderLayout.NORTH);
		tablePanel.add(new JScrollPane(m_table), BorderLayout.CENTER);
		add(tablePanel, TABLE_CARD);
		// Small, so the graph above it gets most of the height.
		setPreferredSize(new Dimension(300, 150));
		m_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()) {
					for (GraphNodeInspectorSelectionListener l : new ArrayList<GraphNodeInspectorSelectionListener>(m_listeners)) {
						l.selectionValueChanged();
					}
				}
			}
		});
		m_table.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				int row = m_table.rowAtPoint(e.getPoint());
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && row >= 0) {
					int modelRow = m_table.convertRowIndexToModel(row);
					if (m_rows.m_objects.get(modelRow) != null) {
						for (GraphNodeInspectorSelectionListener l : new ArrayList<GraphNodeInspectorSelectionListener>(m_listeners)) {
							l.rowDoubleClicked(modelRow);
						}
					}
				}
			}
		});
		showEmptyCard();
	}

	/**
	 * @param popup
	 *            shown by the popup trigger over a row, which it selects
	 */
	public void setPopup(final JPopupMenu popup) {
		m_table.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}

			private void maybeShowPopup(MouseEvent e) {
				int row = m_table.rowAtPoint(e.getPoint());
				if (e.isPopupTrigger() && row >= 0 && popup != null) {
					m_table.setRowSelectionInterval(row, row);
					popup.show(m_table, e.getX(), e.getY());
				}
			}
		});
	}

	public void addSelectionListener(GraphNodeInspectorSelectionListener listener) {
		m_listeners.add(listener);
	}

	public void removeSelectionListener(GraphNodeInspectorSelectionListener listener) {
		m_listeners.remove(listener);
	}

	public void showEmptyCard() {
		m_lastShown = null;
		m_rows.set(new String[0], new ArrayList<Object[]>(), new ArrayList<IObjectInfo>());
		m_cardLayout.show(this, EMPTY_CARD);
		m_showingEmptyCard = true;
	}

	public boolean isShowingEmptyCard() {
		return m_showingEmptyCard;
	}

	/**
	 * Fetches and shows the last node shown again.
	 */
	public void refresh() {
		if (m_lastShown != null) {
			m_lastShown.run();
		}
	}

	// ---------- The selected row

	private IObjectInfo getSelectedObject() {
		int row = m_table.getSelectedRow();
		return row < 0 ? null : m_rows.m_objects.get(m_table.convertRowIndexToModel(row));
	}

	/**
	 * @return true if the selected row holds an object
	 */
	public boolean isInstanceSelected() {
		return getSelectedObject() != null;
	}

	/**
	 * @return the type name of the object in the selected row, null if none
	 */
	public String getSelectedInstanceTypeName() {
		IObjectInfo object = getSelectedObject();
		return object == null ? null : object.getClassInfo().getName();
	}

	/**
	 * @return the id of the object in the selected row, {@link IMemLeak#OBJECT_ID_INVALID} if none
	 */
	public int getSelectedObjectId() {
		IObjectInfo object = getSelectedObject();
		return object == null ? IMemLeak.OBJECT_ID_INVALID : object.getObjectId();
	}

	// ---------- Showing nodes

	private IMemLeak getMemLeak() {
		return m_memleakModel.getUtil().getJRockitMemoryLeakSystem();
	}

	private void show(String title, String[] columns, List<Object[]> values, List<IObjectInfo> objects) {
		m_title.setText(title);
		m_rows.set(columns, values, objects);
		m_cardLayout.show(this, TABLE_CARD);
		m_showingEmptyCard = false;
		for (GraphNodeInspectorSelectionListener l : new ArrayList<GraphNodeInspectorSelectionListener>(m_listeners)) {
			l.selectionValueChanged();
		}
	}

	private static String describe(IObjectInfo object) {
		return DefaultGraphNode.displayName(object.getClassInfo().getName(), true) + " @" + object.getObjectId();
	}

	/**
	 * Shows the instances of <code>typeName</code> holding references to
	 * <code>referredTypeName</code>, with the heap each keeps alive. With no referred type, the
	 * instances of the type itself are listed, where the server can list them (not MLP 2).
	 */
	public void showTypeNode(final String typeName, final String referredTypeName) {
		m_lastShown = new Runnable() {
			public void run() {
				showTypeNode(typeName, referredTypeName);
			}
		};
		List<Object[]> values = new ArrayList<Object[]>();
		List<IObjectInfo> objects = new ArrayList<IObjectInfo>();
		String type = DefaultGraphNode.displayName(typeName, true);
		String title;
		try {
			if (referredTypeName != null) {
				IRelationshipInfo[] relations = getMemLeak().getInstanceRelationships(typeName, referredTypeName,
						MAX_ROWS, KEEP_ALIVE_LIMIT, 10000).get();
				for (IRelationshipInfo relation : relations) {
					values.add(new Object[] { describe(relation.getFromInfo()), relation.getKeepAliveSizeOf() });
					objects.add(relation.getFromInfo());
				}
				title = NLS.bind(Messages.Inspector_TYPE_TITLE, new Object[] { type,
						DefaultGraphNode.displayName(referredTypeName, true), relations.length });
			} else {
				IClassRef[] classes = getMemLeak().getClasses(typeName, Policy.SOMETHING);
				if (classes.length == 0) {
					// The protocol lists no classes (MLP 2): there is nothing to list for the root.
					showEmptyCard();
					return;
				}
				for (IClassRef classRef : classes) {
					// No keep-alive sizes here: one heap walk per instance takes too long for a list.
					for (IObjectInfo object : getMemLeak().getInstances(classRef, MAX_ROWS - objects.size()).get()) {
						values.add(new Object[] { describe(object), null });
						objects.add(object);
					}
				}
				title = NLS.bind(Messages.Inspector_ROOT_TYPE_TITLE, type, objects.size());
			}
		} catch (Exception e) {
			m_memleakModel.getContext().handleException(e);
			return;
		}
		show(title, new String[] { Messages.Inspector_COLUMN_INSTANCE, Messages.Inspector_COLUMN_KEEP_ALIVE }, values,
				objects);
	}

	/**
	 * Shows the fields or array elements of the object <code>objectId</code> and the heap it keeps
	 * alive.
	 */
	public void showInstanceNode(final String typeName, final int objectId) {
		m_lastShown = new Runnable() {
			public void run() {
				showInstanceNode(typeName, objectId);
			}
		};
		List<Object[]> values = new ArrayList<Object[]>();
		List<IObjectInfo> objects = new ArrayList<IObjectInfo>();
		IObjectSpecifier object = new IObjectSpecifier() {
			public int getObjectId() {
				return objectId;
			}
		};
		String title;
		try {
			IMemLeak memLeak = getMemLeak();
			LimitedNumber size = memLeak.getKeepAliveSizeOf(object, KEEP_ALIVE_LIMIT).get();
			Object[] titleArgs = { DefaultGraphNode.displayName(typeName, true), objectId, size, null };
			title = NLS.bind(Messages.Inspector_INSTANCE_TITLE, titleArgs);
			if (typeName.startsWith("[")) {
				int length = memLeak.getArrayLength(object);
				IValue[] elements = memLeak.getArrayData(object, 0, Math.min(length, MAX_ROWS)).get();
				for (int i = 0; i < elements.length; i++) {
					values.add(new Object[] { "[" + i + "]", describeValue(elements[i]) });
					objects.add(elements[i].isPrimitive() ? null : elements[i].getReference());
				}
				titleArgs[3] = length;
				title = NLS.bind(Messages.Inspector_ARRAY_TITLE, titleArgs);
			} else {
				for (IFieldValue field : memLeak.getFieldValues(object).get()) {
					values.add(new Object[] { field.getName(), describeValue(field) });
					objects.add(field.isPrimitive() ? null : field.getReference());
				}
			}
		} catch (Exception e) {
			m_memleakModel.getContext().handleException(e);
			return;
		}
		show(title, new String[] { Messages.Inspector_COLUMN_NAME, Messages.Inspector_COLUMN_VALUE }, values, objects);
	}

	private static String describeValue(IValue value) {
		if (value.isPrimitive()) {
			return String.valueOf(value.getPrimitiveValue());
		}
		return value.getReference() == null ? "null" : describe(value.getReference());
	}
}
