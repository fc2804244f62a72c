/*
 * Draws the whole graph scaled to fit this component and outlines in red the part the graph view
 * shows. It repaints on each view change while showing. A press or drag recenters the graph view
 * on the graph point under the mouse and tells the container its state changed. getScale ties both
 * directions: painting multiplies graph coordinates by it, and moveViewTo divides by it.
 */
package com.lansatra.memleak.graph.container;

import com.lansatra.memleak.graph.view.GraphView;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The birds-eye view: a small picture of the whole graph with a frame round the part the graph
 * view shows. Clicking or dragging in it moves the graph view there.
 */
public class GraphOverviewHandler extends JComponent {

	private static final long serialVersionUID = -1683409254183536542L;

	private static final int INSET = 4;

	private final AbstractGraphContainer m_container;

	private final GraphView m_graphView;

	public GraphOverviewHandler(AbstractGraphContainer container, GraphView graphView) {
		m_container = container;
		m_graphView = graphView;
		setOpaque(true);
		setBackground(Color.WHITE);
		setBorder(BorderFactory.createLineBorder(Color.GRAY));
		m_graphView.addViewChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// A hidden overview skips painting on frequent view changes such as each layout
				// animation step.
				if (isShowing()) {
					repaint();
				}
			}
		});
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				moveViewTo(e.getX(), e.getY());
			}

			public void mouseDragged(MouseEvent e) {
				moveViewTo(e.getX(), e.getY());
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	/**
	 * @return the scale the graph is drawn at here
	 */
	private double getScale() {
		Rectangle2D bounds = m_graphView.getGraphBounds();
		// An empty graph, or one with zero width or height, would divide by zero, so scale 1 is
		// used.
		if (bounds.getWidth() <= 0 || bounds.getHeight() <= 0) {
			return 1;
		}
		// One scale for both axes keeps the aspect ratio: a 200 by 100 component (192 by 92 inside
		// the insets) and a 384 by 92 graph give min(0.5, 1.0) = 0.5.
		return Math.min((getWidth() - 2.0 * INSET) / bounds.getWidth(), (getHeight() - 2.0 * INSET) / bounds.getHeight());
	}

	/**
	 * Centers the graph view on the graph point drawn at <code>x</code>, <code>y</code>.
	 */
	void moveViewTo(int x, int y) {
		Rectangle2D bounds = m_graphView.getGraphBounds();
		double scale = getScale();
		// Inverse of the painting: with scale 0.5 and bounds at 10, 20, a click at 54, 24 centers
		// on 110, 60.
		m_graphView.centerOn(bounds.getX() + (x - INSET) / scale, bounds.getY() + (y - INSET) / scale);
		m_container.stateChanged();
	}

	protected void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics.create();
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		if (m_graphView.getNodeCount() > 0) {
			double scale = getScale();
			Rectangle2D bounds = m_graphView.getGraphBounds();
			g.translate(INSET, INSET);
			m_graphView.paintGraph(g, scale);
			Rectangle2D visible = m_graphView.getVisibleGraphRect();
			g.setColor(new Color(220, 30, 30));
			// The visible rect is offset from the bounds' corner, since paintGraph draws that
			// corner at the inset origin.
			g.drawRect((int) ((visible.getX() - bounds.getX()) * scale), (int) ((visible.getY() - bounds.getY()) * scale),
					(int) (visible.getWidth() * scale), (int) (visible.getHeight() * scale));
		}
		g.dispose();
	}
}
