package com.lansatra.memleak.swingutils.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * A table whose columns are as wide as their header and contents; one column, the resize column,
 * takes the width that is left.
 */
public class FitTable extends JTable {
	private static final long serialVersionUID = 1L;

	private int m_resizeColumn = -1;

	public FitTable(TableModel model) {
		super(model);
	}

	public void setResizeColumn(int viewColumn) {
		m_resizeColumn = viewColumn;
		revalidate();
	}

	/** New contents may need other widths, and the header shows the sort order. */
	@Override
	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		if (getTableHeader() != null) {
			resizeAndRepaint();
			getTableHeader().repaint();
		}
	}

	@Override
	public void doLayout() {
		if (m_resizeColumn < 0 || m_resizeColumn >= getColumnCount()) {
			super.doLayout();
			return;
		}
		int rest = getParent() != null ? getParent().getWidth() : getWidth();
		for (int c = 0; c < getColumnCount(); c++) {
			if (c != m_resizeColumn) {
				int width = fitWidth(c);
				getColumnModel().getColumn(c).setWidth(width);
				getColumnModel().getColumn(c).setPreferredWidth(width);
				rest -= width;
			}
		}
		TableColumn resize = getColumnModel().getColumn(m_resizeColumn);
		int width = Math.max(rest, fitWidth(m_resizeColumn));
		resize.setWidth(width);
		resize.setPreferredWidth(width);
	}

	/** Scrolls sideways only when the fitted columns are wider than the view. */
	@Override
	public boolean getScrollableTracksViewportWidth() {
		return getParent() == null || getPreferredSize().width <= getParent().getWidth();
	}

	/** The widest of the header and the cells of the view column, plus a margin. */
	private int fitWidth(int column) {
		TableColumn tc = getColumnModel().getColumn(column);
		TableCellRenderer headerRenderer = tc.getHeaderRenderer() != null ? tc.getHeaderRenderer()
				: getTableHeader().getDefaultRenderer();
		Component h = headerRenderer.getTableCellRendererComponent(this, tc.getHeaderValue(), false,
				false, -1, column);
		int width = h.getPreferredSize().width;
		int rows = Math.min(getRowCount(), 500);
		for (int r = 0; r < rows; r++) {
			Component c = prepareRenderer(getCellRenderer(r, column), r, column);
			width = Math.max(width, c.getPreferredSize().width);
		}
		return width + getIntercellSpacing().width + 8;
	}
}
