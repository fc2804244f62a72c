package com.lansatra.memleak.trend;

import com.lansatra.memleak.model_impl.TrendAnalysisTableModel;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Column headers of the trend table: the look and feel's header, with an arrow on the column the
 * rows are sorted by.
 */
public class TrendTableHeaderRenderer implements TableCellRenderer {

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		String text = String.valueOf(value);
		if (table != null && table.getModel() instanceof TrendAnalysisTableModel) {
			TrendAnalysisTableModel model = (TrendAnalysisTableModel) table.getModel();
			if (table.convertColumnIndexToModel(column) == model.getSortColumn()) {
				text = text + (model.isSortAscending() ? " \u25B2" : " \u25BC");
			}
		}
		TableCellRenderer renderer = table != null ? table.getTableHeader().getDefaultRenderer()
				: new DefaultTableCellRenderer();
		return renderer.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
	}
}
