package com.lansatra.memleak.trend;

import com.lansatra.memleak.model_impl.TrendAnalysisTableModel;

import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cells of the trend table: figures right-aligned and formatted; the rows of growing types in
 * red, more so the faster they grow relative to the fastest.
 */
public class TrendTableCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	private final NumberFormat m_decimal = new DecimalFormat("#,##0.00");

	private final NumberFormat m_integer = NumberFormat.getIntegerInstance();

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		String text;
		if (value instanceof Float || value instanceof Double) {
			text = m_decimal.format(((Number) value).doubleValue());
		} else if (value instanceof Number) {
			text = m_integer.format(((Number) value).longValue());
		} else {
			text = String.valueOf(value);
		}
		super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
		setHorizontalAlignment(value instanceof Number ? SwingConstants.RIGHT : SwingConstants.LEFT);
		if (!isSelected) {
			setBackground(growthColor(table, row));
		}
		return this;
	}

	private Color growthColor(JTable table, int row) {
		if (!(table.getModel() instanceof TrendAnalysisTableModel)) {
			return table.getBackground();
		}
		TrendAnalysisTableModel model = (TrendAnalysisTableModel) table.getModel();
		float rate = model.getTypeInfoAt(table.convertRowIndexToModel(row)).getGrowthRate();
		float max = model.getMaxGrowthRate();
		if (rate <= 0f || max <= 0f) {
			return table.getBackground();
		}
		// From a light pink for slow growth to a strong red for the fastest.
		int shade = 200 - (int) (120 * rate / max);
		return new Color(255, shade, shade);
	}
}
