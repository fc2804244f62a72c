/*
 * A label showing the container's node and edge counts and its zoom as a percentage; the text is
 * filled at construction and refreshed only when updateStatusBar is called.
 */
package com.lansatra.memleak.graph.container;

import com.lansatra.mc.memleak.ui.Messages;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import org.eclipse.osgi.util.NLS;

/**
 * Shows the number of nodes and edges of a graph container and its zoom.
 */
public class GraphContainerStatusBar extends JLabel {

	private static final long serialVersionUID = 4622170913426006011L;

	private final AbstractGraphContainer m_container;

	public GraphContainerStatusBar(AbstractGraphContainer container) {
		m_container = container;
		setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		updateStatusBar();
	}

	public void updateStatusBar() {
		// Zoom 0.333 shows as 33, rounded to a whole percent.
		setText(NLS.bind(Messages.Graph_STATUS, new Object[] { m_container.getNodeCount(), m_container.getEdgeCount(),
				Math.round(m_container.getZoom() * 100) }));
	}
}
