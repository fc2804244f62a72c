package com.lansatra.memleak.model_impl;

import com.lansatra.memleak.application.MemleakAppContext;

/**
 * The data of one tool window: its context (and through it the connection) and the trend table.
 */
public class MemleakModel {
	private final MemleakAppContext m_context;

	private final TrendAnalysisTableModel m_trendAnalysisTableModel = new TrendAnalysisTableModel();

	public MemleakModel(MemleakAppContext context) {
		m_context = context;
	}

	public MemleakAppContext getContext() {
		return m_context;
	}

	public MemleakUtil getUtil() {
		return m_context.getUtil();
	}

	public TrendAnalysisTableModel getTrendAnalysisTableModel() {
		return m_trendAnalysisTableModel;
	}
}
