package com.lansatra.memleak.model_impl;

import com.lansatra.mc.memleak.ui.Messages;
import com.lansatra.memleak.IHeapHistogram;
import com.lansatra.memleak.ITypeHeapInfo;
import com.lansatra.memleak.ITypeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The trend table's rows: one {@link ITypeInfo} per type of the latest heap histogram, filtered by
 * type name and sorted by a column (largest growth first at the start).
 */
public class TrendAnalysisTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	public static final int TYPE_COLUMN = 0;
	public static final int GROWTH_COLUMN = 1;
	public static final int SIZE_COLUMN = 2;
	public static final int PERCENT_COLUMN = 3;
	public static final int INSTANCES_COLUMN = 4;

	private static final String[] COLUMN_NAMES = { Messages.TrendAnalysis_COLUMN_TYPE,
			Messages.TrendAnalysis_COLUMN_GROWTH, Messages.TrendAnalysis_COLUMN_SIZE,
			Messages.TrendAnalysis_COLUMN_PERCENT, Messages.TrendAnalysis_COLUMN_INSTANCES };

	private static final Class<?>[] COLUMN_CLASSES = { String.class, Float.class, Long.class,
			Double.class, Integer.class };

	/** Every row of the latest histogram. */
	private List<ITypeInfo> m_allRows = new ArrayList<ITypeInfo>();

	/** The rows shown: those matching the filter, in sort order. */
	private List<ITypeInfo> m_rows = new ArrayList<ITypeInfo>();

	private long m_totalHeapSize;

	private String m_nameFilter = "";

	private int m_sortColumn = GROWTH_COLUMN;

	private boolean m_ascending = false;

	private float m_maxGrowthRate;

	public void updateHeapHistogram(IHeapHistogram histogram) {
		List<ITypeInfo> rows = new ArrayList<ITypeInfo>();
		for (ITypeHeapInfo<?> info : histogram.getTypeHeapInfos()) {
			if (info instanceof ITypeInfo) {
				rows.add((ITypeInfo) info);
			}
		}
		m_allRows = rows;
		m_totalHeapSize = histogram.getSizeOfInstances();
		refresh();
	}

	/**
	 * Shows only the types whose name contains the text, ignoring case. Empty text shows all.
	 */
	public void setNameFilter(String filter) {
		m_nameFilter = filter == null ? "" : filter.trim().toLowerCase();
		refresh();
	}

	/**
	 * Sorts by the column; sorting again by the same column reverses the order. Names sort A to Z
	 * first, figures largest first.
	 */
	public void sortByColumn(int column) {
		if (column == m_sortColumn) {
			m_ascending = !m_ascending;
		} else {
			m_sortColumn = column;
			m_ascending = column == TYPE_COLUMN;
		}
		refresh();
	}

	public int getSortColumn() {
		return m_sortColumn;
	}

	public boolean isSortAscending() {
		return m_ascending;
	}

	/** The largest growth rate of the rows shown (0 when none grows). */
	public float getMaxGrowthRate() {
		return m_maxGrowthRate;
	}

	public ITypeInfo getTypeInfoAt(int row) {
		return m_rows.get(row);
	}

	private void refresh() {
		List<ITypeInfo> rows = new ArrayList<ITypeInfo>();
		for (ITypeInfo info : m_allRows) {
			if (m_nameFilter.length() == 0
					|| info.getTypeName().toLowerCase().indexOf(m_nameFilter) >= 0) {
				rows.add(info);
			}
		}
		Comparator<ITypeInfo> comparator = new Comparator<ITypeInfo>() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public int compare(ITypeInfo a, ITypeInfo b) {
				return ((Comparable) getValue(a, m_sortColumn)).compareTo(getValue(b, m_sortColumn));
			}
		};
		Collections.sort(rows, m_ascending ? comparator : Collections.reverseOrder(comparator));
		m_rows = rows;
		m_maxGrowthRate = 0f;
		for (ITypeInfo info : rows) {
			m_maxGrowthRate = Math.max(m_maxGrowthRate, info.getGrowthRate());
		}
		fireTableDataChanged();
	}

	public int getRowCount() {
		return m_rows.size();
	}

	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return COLUMN_CLASSES[column];
	}

	public Object getValueAt(int row, int column) {
		return getValue(m_rows.get(row), column);
	}

	private Object getValue(ITypeInfo info, int column) {
		switch (column) {
		case TYPE_COLUMN:
			return info.getTypeName();
		case GROWTH_COLUMN:
			return Float.valueOf(info.getGrowthRate());
		case SIZE_COLUMN:
			return Long.valueOf(info.getSizeOfInstances() / 1024);
		case PERCENT_COLUMN:
			return Double.valueOf(m_totalHeapSize > 0
					? 100.0 * info.getSizeOfInstances() / m_totalHeapSize : 0.0);
		default:
			return Integer.valueOf(info.getNumberOfInstances());
		}
	}
}
