package com.lansatra.memleak.graph.view;

import com.lansatra.memleak.graph.model.AbstractGraphModel;
import com.lansatra.memleak.graph.model.DefaultGraphNode;
import com.lansatra.memleak.graph.model.GraphNode;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.print.StreamPrintServiceFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import y.A.X;

/**
 * Draws the graph of an {@link AbstractGraphModel}: nodes with their labels, and edges from each
 * referring node to the node it refers to, labelled with the number of references. Nodes are laid
 * out in layers from the root. A click selects (with Ctrl or Shift it adds to the selection), a
 * drag on the background selects the nodes in a rectangle, the popup trigger shows the node or
 * selection popup.
 */
public class GraphView extends JPanel implements AbstractGraphModel.Listener, Printable {

	private static final long serialVersionUID = -2315315093640712341L;

	/** Hit type of a double click on a node: expand its referrers */
	public static final int HIT_EXPAND = 1;

	/** Hit type of a click selecting a node alone: inspect it */
	public static final int HIT_INSPECT = 3;

	/** Layers from left to right, the root on the left */
	public static final String LAYOUT_LEFT_TO_RIGHT = "left-to-right";

	/** Layers from top to bottom, the root on top */
	public static final String LAYOUT_TOP_TO_BOTTOM = "top-to-bottom";

	private static final Font FONT = new Font("Dialog", Font.PLAIN, 12);

	private static final Font COUNT_FONT = new Font("Dialog", Font.PLAIN, 10);

	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	private static final int MARGIN = 30;

	private static final double NODE_HEIGHT = 22;

	private static final double LAYER_GAP = 70;

	private static final double NODE_GAP = 14;

	private static final int ANIMATION_STEPS = 12;

	private static final Color ROOT_COLOR = new Color(255, 205, 205);

	private static final Color GC_ROOT_COLOR = new Color(255, 225, 150);

	private static final Color NODE_COLOR = new Color(215, 228, 255);

	private static final Color SELECTION_COLOR = new Color(40, 90, 220);

	/**
	 * A drawn node: its handle and where it is, in graph coordinates at zoom 1
	 */
	private static class NodeView {
		final X m_handle = new X();

		final DefaultGraphNode m_node;

		double m_x, m_y, m_w, m_h;

		double m_fromX, m_fromY, m_toX, m_toY;

		NodeView(DefaultGraphNode node) {
			m_node = node;
		}

		Rectangle2D bounds() {
			return new Rectangle2D.Double(m_x, m_y, m_w, m_h);
		}
	}

	private final AbstractGraphModel m_model;

	private final Map<DefaultGraphNode, NodeView> m_views = new LinkedHashMap<DefaultGraphNode, NodeView>();

	private final Map<X, NodeView> m_handles = new HashMap<X, NodeView>();

	private final List<NodeView> m_selection = new ArrayList<NodeView>();

	private final List<ChangeListener> m_changeListeners = new ArrayList<ChangeListener>();

	private GraphViewListener m_listener;

	private JPopupMenu m_nodePopup;

	private JPopupMenu m_selectionPopup;

	private boolean m_showPackageNames;

	private boolean m_animatedLayout;

	private boolean m_selectedNodeAtCenter;

	private String m_layout = LAYOUT_LEFT_TO_RIGHT;

	private double m_zoom = 1.0;

	/** Graph coordinates of the canvas' top left corner, less the margin */
	private double m_originX, m_originY;

	private final Canvas m_canvas;

	private final JScrollPane m_scrollPane;

	private Timer m_animation;

	private int m_animationStep;

	/** The rubber band being dragged, in canvas coordinates */
	private Rectangle m_rubberBand;

	public GraphView(AbstractGraphModel model) {
		super(new BorderLayout());
		m_model = model;
		m_canvas = new Canvas();
		m_scrollPane = new JScrollPane(m_canvas);
		m_scrollPane.getViewport().setBackground(Color.WHITE);
		m_scrollPane.getViewport().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				fireViewChanged();
			}
		});
		add(m_scrollPane, BorderLayout.CENTER);
		setPreferredSize(new Dimension(600, 400));
		m_model.setListener(this);
		graphChanged(null, new ArrayList<DefaultGraphNode>(m_model.getNodes()));
	}

	// ---------- Listeners

	public void addGraphViewListener(GraphViewListener listener) {
		m_listener = listener;
	}

	public void removeGraphViewListener() {
		m_listener = null;
	}

	/**
	 * @param listener
	 *            told whenever what is drawn or the visible part changes
	 */
	public void addViewChangeListener(ChangeListener listener) {
		m_changeListeners.add(listener);
	}

	private void fireViewChanged() {
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener l : new ArrayList<ChangeListener>(m_changeListeners)) {
			l.stateChanged(event);
		}
	}

	private void fireStateChanged() {
		if (m_listener != null) {
			m_listener.stateChanged();
		}
		fireViewChanged();
	}

	private void fireNodeHit(NodeView view, int hitType) {
		if (m_listener != null) {
			m_listener.nodeHit(view.m_handle, hitType);
		}
	}

	// ---------- Settings

	public void setNodePopup(JPopupMenu popup) {
		m_nodePopup = popup;
	}

	public void setSelectionPopup(JPopupMenu popup) {
		m_selectionPopup = popup;
	}

	public void setShowPackageNames(boolean showPackageNames) {
		m_showPackageNames = showPackageNames;
		for (NodeView view : m_views.values()) {
			sizeNode(view);
		}
		if (!m_views.isEmpty()) {
			layoutGraph();
		}
	}

	public void setAnimatedLayout(boolean animated) {
		m_animatedLayout = animated;
	}

	public void setSelectedNodeAtCenter(boolean atCenter) {
		m_selectedNodeAtCenter = atCenter;
	}

	public boolean isSelectedNodeAtCenter() {
		return m_selectedNodeAtCenter;
	}

	/**
	 * Picks the layout used from now on.
	 * 
	 * @param layoutName
	 *            {@link #LAYOUT_LEFT_TO_RIGHT} or {@link #LAYOUT_TOP_TO_BOTTOM}; other names are
	 *            ignored
	 */
	public void setCurrentLayout(String layoutName) {
		if (LAYOUT_LEFT_TO_RIGHT.equals(layoutName) || LAYOUT_TOP_TO_BOTTOM.equals(layoutName)) {
			m_layout = layoutName;
			layoutGraph();
		}
	}

	// ---------- The graph

	public void graphChanged(DefaultGraphNode expandedNode, List<DefaultGraphNode> addedNodes) {
		List<DefaultGraphNode> nodes = new ArrayList<DefaultGraphNode>(m_model.getNodes());
		for (DefaultGraphNode node : new ArrayList<DefaultGraphNode>(m_views.keySet())) {
			if (!nodes.contains(node)) {
				NodeView view = m_views.remove(node);
				m_handles.remove(view.m_handle);
				m_selection.remove(view);
			}
		}
		NodeView expanded = expandedNode == null ? null : m_views.get(expandedNode);
		boolean added = false;
		for (DefaultGraphNode node : nodes) {
			if (!m_views.containsKey(node)) {
				NodeView view = new NodeView(node);
				sizeNode(view);
				// New nodes start at the node they were expanded from.
				if (expanded != null) {
					view.m_x = expanded.m_x;
					view.m_y = expanded.m_y;
				}
				m_views.put(node, view);
				m_handles.put(view.m_handle, view);
				added = true;
			}
		}
		if (m_views.isEmpty()) {
			stopAnimation();
			updateCanvasSize();
		} else if (added) {
			arrange(new ArrayList<NodeView>(m_views.values()), null, expanded != null && m_animatedLayout);
			if (expanded != null && m_selectedNodeAtCenter) {
				centerOn(expanded.m_toX + expanded.m_w / 2, expanded.m_toY + expanded.m_h / 2);
			}
		} else {
			updateCanvasSize();
		}
		m_canvas.repaint();
		fireStateChanged();
	}

	/**
	 * Shows the wait cursor over the window while the model fetches.
	 */
	public void fetching(boolean busy) {
		Component window = SwingUtilities.getRoot(this);
		if (window != null) {
			window.setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
		}
	}

	private void sizeNode(NodeView view) {
		Rectangle2D text = FONT.getStringBounds(view.m_node.getLabel(m_showPackageNames), FRC);
		view.m_w = Math.ceil(text.getWidth()) + 20;
		view.m_h = NODE_HEIGHT;
	}

	/**
	 * Removes every node from the view.
	 */
	public void clear() {
		stopAnimation();
		m_views.clear();
		m_handles.clear();
		m_selection.clear();
		updateCanvasSize();
		m_canvas.repaint();
		fireStateChanged();
	}

	/**
	 * @return the graph node drawn by <code>node</code>, null if none
	 */
	public GraphNode getGraphNode(X node) {
		NodeView view = m_handles.get(node);
		return view == null ? null : view.m_node;
	}

	/**
	 * @return the handle of the node drawing <code>node</code>, null if none
	 */
	public X getNode(GraphNode node) {
		NodeView view = m_views.get(node);
		return view == null ? null : view.m_handle;
	}

	public int getNodeCount() {
		return m_views.size();
	}

	public int getEdgeCount() {
		int count = 0;
		for (AbstractGraphModel.Edge edge : m_model.getEdges()) {
			if (m_views.containsKey(edge.getFrom()) && m_views.containsKey(edge.getTo())) {
				count++;
			}
		}
		return count;
	}

	// ---------- Selection

	/**
	 * @return the selected graph nodes, in the order selected
	 */
	public List getSelectedGraphNodes() {
		List<GraphNode> nodes = new ArrayList<GraphNode>();
		for (NodeView view : m_selection) {
			nodes.add(view.m_node);
		}
		return nodes;
	}

	/**
	 * @return the selected graph node if exactly one is selected, else null
	 */
	public GraphNode getSoleSelectedGraphNode() {
		return m_selection.size() == 1 ? m_selection.get(0).m_node : null;
	}

	public int getNumberOfSelectedNodes() {
		return m_selection.size();
	}

	/**
	 * Selects the given nodes alone.
	 */
	public void setSelectedGraphNodes(List nodes) {
		m_selection.clear();
		for (Object node : nodes) {
			NodeView view = m_views.get(node);
			if (view != null && !m_selection.contains(view)) {
				m_selection.add(view);
			}
		}
		m_canvas.repaint();
		fireStateChanged();
	}

	// ---------- Layout

	/**
	 * Lays out the whole graph in layers from the root.
	 */
	public void layoutGraph() {
		if (!m_views.isEmpty()) {
			arrange(new ArrayList<NodeView>(m_views.values()), null, m_animatedLayout);
			m_canvas.repaint();
			fireViewChanged();
		}
	}

	/**
	 * Lays out <code>selectedNodes</code> as one layer beside <code>rootNode</code>, leaving the
	 * other nodes where they are. With the selected node at center, the layer is centered on the
	 * root node, else it starts level with it.
	 * 
	 * @param selectedNodes
	 *            graph nodes or their handles
	 * @param rootNode
	 *            the node the layer is placed beside
	 */
	public void layoutGraph(List selectedNodes, X rootNode) {
		NodeView root = m_handles.get(rootNode);
		if (root == null) {
			return;
		}
		List<NodeView> layer = new ArrayList<NodeView>();
		for (Object o : selectedNodes) {
			NodeView view = o instanceof X ? m_handles.get(o) : m_views.get(o);
			if (view != null && view != root && !layer.contains(view)) {
				layer.add(view);
			}
		}
		arrange(layer, root, m_animatedLayout);
		m_canvas.repaint();
		fireViewChanged();
	}

	private boolean isHorizontal() {
		return LAYOUT_LEFT_TO_RIGHT.equals(m_layout);
	}

	/**
	 * Computes target positions and moves the nodes there, animated or at once.
	 * 
	 * @param nodes
	 *            the nodes to place: all of them, or one layer beside <code>partialRoot</code>
	 */
	private void arrange(List<NodeView> nodes, NodeView partialRoot, boolean animated) {
		for (NodeView view : m_views.values()) {
			view.m_fromX = view.m_x;
			view.m_fromY = view.m_y;
			view.m_toX = view.m_x;
			view.m_toY = view.m_y;
		}
		if (partialRoot != null) {
			placePartial(nodes, partialRoot);
		} else {
			placeLayers();
		}
		stopAnimation();
		if (animated && isShowing()) {
			m_animationStep = 0;
			m_animation = new Timer(25, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					m_animationStep++;
					double t = Math.min(1.0, (double) m_animationStep / ANIMATION_STEPS);
					t = t * t * (3 - 2 * t);
					for (NodeView view : m_views.values()) {
						view.m_x = view.m_fromX + (view.m_toX - view.m_fromX) * t;
						view.m_y = view.m_fromY + (view.m_toY - view.m_fromY) * t;
					}
					if (m_animationStep >= ANIMATION_STEPS) {
						stopAnimation();
					}
					m_canvas.repaint();
					fireViewChanged();
				}
			});
			m_animation.start();
		} else {
			for (NodeView view : m_views.values()) {
				view.m_x = view.m_toX;
				view.m_y = view.m_toY;
			}
		}
		updateCanvasSize();
	}

	private void stopAnimation() {
		if (m_animation != null) {
			m_animation.stop();
			m_animation = null;
			for (NodeView view : m_views.values()) {
				view.m_x = view.m_toX;
				view.m_y = view.m_toY;
			}
		}
	}

	private double major(NodeView v) {
		return isHorizontal() ? v.m_toX : v.m_toY;
	}

	private double minor(NodeView v) {
		return isHorizontal() ? v.m_toY : v.m_toX;
	}

	private double majorSize(NodeView v) {
		return isHorizontal() ? v.m_w : v.m_h;
	}

	private double minorSize(NodeView v) {
		return isHorizontal() ? v.m_h : v.m_w;
	}

	private void place(NodeView v, double major, double minor) {
		if (isHorizontal()) {
			v.m_toX = major;
			v.m_toY = minor;
		} else {
			v.m_toX = minor;
			v.m_toY = major;
		}
	}

	private void placePartial(List<NodeView> layer, NodeView root) {
		double major = major(root) + majorSize(root) + LAYER_GAP;
		double total = -NODE_GAP;
		for (NodeView v : layer) {
			total += minorSize(v) + NODE_GAP;
		}
		double minor = m_selectedNodeAtCenter ? minor(root) + minorSize(root) / 2 - total / 2 : minor(root);
		for (NodeView v : layer) {
			place(v, major, minor);
			minor += minorSize(v) + NODE_GAP;
		}
	}

	/**
	 * The layered layout: a node's layer is its distance from the root along the referrer edges.
	 * Within a layer nodes are ordered and placed by the position of the nodes they refer to.
	 */
	private void placeLayers() {
		Map<NodeView, Integer> layerOf = new HashMap<NodeView, Integer>();
		Map<NodeView, List<NodeView>> referred = new HashMap<NodeView, List<NodeView>>();
		Map<NodeView, List<NodeView>> referrers = new HashMap<NodeView, List<NodeView>>();
		for (NodeView v : m_views.values()) {
			referred.put(v, new ArrayList<NodeView>());
			referrers.put(v, new ArrayList<NodeView>());
		}
		for (AbstractGraphModel.Edge edge : m_model.getEdges()) {
			NodeView from = m_views.get(edge.getFrom());
			NodeView to = m_views.get(edge.getTo());
			if (from != null && to != null && from != to) {
				referred.get(from).add(to);
				referrers.get(to).add(from);
			}
		}
		// Breadth first from the root, then from any node the root does not reach.
		List<List<NodeView>> layers = new ArrayList<List<NodeView>>();
		List<NodeView> starts = new ArrayList<NodeView>();
		NodeView root = m_model.getRoot() == null ? null : m_views.get(m_model.getRoot());
		if (root != null) {
			starts.add(root);
		}
		starts.addAll(m_views.values());
		for (NodeView start : starts) {
			if (layerOf.containsKey(start)) {
				continue;
			}
			int startLayer = start == root ? 0 : layers.size();
			List<NodeView> current = new ArrayList<NodeView>();
			current.add(start);
			layerOf.put(start, startLayer);
			for (int layer = startLayer; !current.isEmpty(); layer++) {
				while (layers.size() <= layer) {
					layers.add(new ArrayList<NodeView>());
				}
				layers.get(layer).addAll(current);
				List<NodeView> next = new ArrayList<NodeView>();
				for (NodeView v : current) {
					for (NodeView r : referrers.get(v)) {
						if (!layerOf.containsKey(r)) {
							layerOf.put(r, layer + 1);
							next.add(r);
						}
					}
				}
				current = next;
			}
		}
		double major = 0;
		for (List<NodeView> layer : layers) {
			final Map<NodeView, Double> wanted = new HashMap<NodeView, Double>();
			for (NodeView v : layer) {
				double sum = 0;
				int n = 0;
				for (NodeView to : referred.get(v)) {
					if (layerOf.get(to) < layerOf.get(v)) {
						sum += minor(to) + minorSize(to) / 2;
						n++;
					}
				}
				wanted.put(v, n == 0 ? Double.NaN : sum / n - minorSize(v) / 2);
			}
			List<NodeView> ordered = new ArrayList<NodeView>(layer);
			// Stable sort: nodes without referred nodes keep their order, after the others.
			ordered.sort((a, b) -> {
				double wa = wanted.get(a), wb = wanted.get(b);
				if (Double.isNaN(wa) || Double.isNaN(wb)) {
					return Double.isNaN(wa) ? (Double.isNaN(wb) ? 0 : 1) : -1;
				}
				return Double.compare(wa, wb);
			});
			double next = Double.NEGATIVE_INFINITY;
			double layerSize = 0;
			for (NodeView v : ordered) {
				double w = wanted.get(v);
				double minor = Math.max(Double.isNaN(w) ? next : w, next);
				if (minor == Double.NEGATIVE_INFINITY) {
					minor = 0;
				}
				place(v, major, minor);
				next = minor + minorSize(v) + NODE_GAP;
				layerSize = Math.max(layerSize, majorSize(v));
			}
			major += layerSize + LAYER_GAP;
		}
		// Shift everything so the graph starts at 0, 0.
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		for (NodeView v : m_views.values()) {
			minX = Math.min(minX, v.m_toX);
			minY = Math.min(minY, v.m_toY);
		}
		for (NodeView v : m_views.values()) {
			v.m_toX -= minX;
			v.m_toY -= minY;
		}
	}

	// ---------- Geometry and zoom

	/**
	 * @return the bounds of all nodes in graph coordinates, at their final positions
	 */
	public Rectangle2D getGraphBounds() {
		Rectangle2D bounds = null;
		for (NodeView v : m_views.values()) {
			Rectangle2D r = new Rectangle2D.Double(m_animation != null ? v.m_toX : v.m_x,
					m_animation != null ? v.m_toY : v.m_y, v.m_w, v.m_h);
			if (bounds == null) {
				bounds = r;
			} else {
				bounds.add(r);
			}
		}
		return bounds == null ? new Rectangle2D.Double() : bounds;
	}

	private void updateCanvasSize() {
		Rectangle2D bounds = getGraphBounds();
		m_originX = bounds.getX();
		m_originY = bounds.getY();
		m_canvas.setPreferredSize(new Dimension((int) Math.ceil(bounds.getWidth() * m_zoom) + 2 * MARGIN,
				(int) Math.ceil(bounds.getHeight() * m_zoom) + 2 * MARGIN));
		m_canvas.revalidate();
		// Lay out the scroll pane now, so positions set right after a change are kept.
		m_scrollPane.validate();
	}

	private Point2D toGraph(Point p) {
		return new Point2D.Double((p.x - MARGIN) / m_zoom + m_originX, (p.y - MARGIN) / m_zoom + m_originY);
	}

	private Point toCanvas(double x, double y) {
		return new Point((int) Math.round((x - m_originX) * m_zoom + MARGIN),
				(int) Math.round((y - m_originY) * m_zoom + MARGIN));
	}

	/**
	 * @return the part of the graph visible, in graph coordinates
	 */
	public Rectangle2D getVisibleGraphRect() {
		Rectangle r = m_scrollPane.getViewport().getViewRect();
		Point2D p = toGraph(r.getLocation());
		return new Rectangle2D.Double(p.getX(), p.getY(), r.width / m_zoom, r.height / m_zoom);
	}

	/**
	 * Scrolls so the graph point <code>x</code>, <code>y</code> is in the middle of the view.
	 */
	public void centerOn(double x, double y) {
		JViewport viewport = m_scrollPane.getViewport();
		Dimension extent = viewport.getExtentSize();
		Dimension size = m_canvas.getPreferredSize();
		Point p = toCanvas(x, y);
		int vx = Math.max(0, Math.min(p.x - extent.width / 2, size.width - extent.width));
		int vy = Math.max(0, Math.min(p.y - extent.height / 2, size.height - extent.height));
		viewport.setViewPosition(new Point(vx, vy));
		fireViewChanged();
	}

	private Point2D getVisibleCenter() {
		Rectangle2D r = getVisibleGraphRect();
		return new Point2D.Double(r.getCenterX(), r.getCenterY());
	}

	public double getZoom() {
		return m_zoom;
	}

	/**
	 * Zooms by <code>factor</code>, keeping the middle of the view in place.
	 */
	public void setZoom(double factor) {
		Point2D center = getVisibleCenter();
		setZoomLevel(m_zoom * factor, center.getX(), center.getY());
	}

	private void setZoomLevel(double zoom, double centerX, double centerY) {
		m_zoom = Math.max(0.05, Math.min(8.0, zoom));
		updateCanvasSize();
		centerOn(centerX, centerY);
		m_canvas.repaint();
		fireViewChanged();
	}

	/**
	 * Zooms so the selected nodes fill the view.
	 */
	public void zoomSelectedArea() {
		if (m_selection.isEmpty()) {
			return;
		}
		Rectangle2D bounds = null;
		for (NodeView v : m_selection) {
			if (bounds == null) {
				bounds = v.bounds();
			} else {
				bounds.add(v.bounds());
			}
		}
		zoomTo(bounds, 4.0);
	}

	/**
	 * Back to zoom 1.
	 */
	public void resetZoom() {
		Point2D center = getVisibleCenter();
		setZoomLevel(1.0, center.getX(), center.getY());
	}

	/**
	 * Zooms so the whole graph fits the view, not above zoom 1.
	 */
	public void fitContent() {
		zoomTo(getGraphBounds(), 1.0);
	}

	private void zoomTo(Rectangle2D bounds, double maxZoom) {
		Dimension extent = m_scrollPane.getViewport().getExtentSize();
		double zoom = maxZoom;
		if (bounds.getWidth() > 0 && extent.width > 2 * MARGIN && extent.height > 2 * MARGIN) {
			zoom = Math.min(maxZoom, Math.min((extent.width - 2 * MARGIN) / bounds.getWidth(),
					(extent.height - 2 * MARGIN) / bounds.getHeight()));
		}
		setZoomLevel(zoom, bounds.getCenterX(), bounds.getCenterY());
	}

	// ---------- Painting, export and print

	/**
	 * Paints the graph with its top left corner at 0, 0, scaled by <code>scale</code>.
	 */
	public void paintGraph(Graphics2D g, double scale) {
		Rectangle2D bounds = getGraphBounds();
		paintGraph(g, scale, bounds.getX(), bounds.getY());
	}

	private void paintGraph(Graphics2D g, double scale, double originX, double originY) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		AffineTransform old = g.getTransform();
		g.scale(scale, scale);
		g.translate(-originX, -originY);
		g.setStroke(new BasicStroke(1f));
		for (AbstractGraphModel.Edge edge : m_model.getEdges()) {
			NodeView from = m_views.get(edge.getFrom());
			NodeView to = m_views.get(edge.getTo());
			if (from != null && to != null) {
				paintEdge(g, from, to, edge.getCount());
			}
		}
		for (NodeView v : m_views.values()) {
			paintNode(g, v);
		}
		g.setTransform(old);
	}

	private void paintNode(Graphics2D g, NodeView v) {
		Rectangle2D r = v.bounds();
		boolean selected = m_selection.contains(v);
		g.setColor(v.m_node == m_model.getRoot() ? ROOT_COLOR : v.m_node.isRoot() ? GC_ROOT_COLOR : NODE_COLOR);
		g.fill(r);
		g.setColor(selected ? SELECTION_COLOR : Color.GRAY);
		g.setStroke(new BasicStroke(selected ? 2.5f : 1f));
		g.draw(r);
		g.setStroke(new BasicStroke(1f));
		g.setColor(Color.BLACK);
		g.setFont(FONT);
		g.drawString(v.m_node.getLabel(m_showPackageNames), (float) (v.m_x + 8), (float) (v.m_y + v.m_h / 2 + 4));
		if (!v.m_node.isAllReferredNodesExpanded()) {
			// A mark on the side the referrers go: more can be expanded.
			double cx = isHorizontal() ? v.m_x + v.m_w : v.m_x + v.m_w / 2;
			double cy = isHorizontal() ? v.m_y + v.m_h / 2 : v.m_y + v.m_h;
			g.setColor(Color.WHITE);
			g.fill(new Rectangle2D.Double(cx - 4, cy - 4, 8, 8));
			g.setColor(Color.DARK_GRAY);
			g.draw(new Rectangle2D.Double(cx - 4, cy - 4, 8, 8));
			g.draw(new Line2D.Double(cx - 2, cy, cx + 2, cy));
			g.draw(new Line2D.Double(cx, cy - 2, cx, cy + 2));
		}
	}

	private void paintEdge(Graphics2D g, NodeView from, NodeView to, int count) {
		g.setColor(Color.DARK_GRAY);
		double lx, ly;
		if (from == to) {
			// A type or object referring to itself: a loop over its corner.
			double x = from.m_x + from.m_w - 10, y = from.m_y;
			Path2D loop = new Path2D.Double();
			loop.moveTo(x, y);
			loop.curveTo(x - 5, y - 25, x + 25, y - 25, x + 10, y + 1);
			g.draw(loop);
			paintArrowHead(g, x + 14, y - 8, x + 10, y + 1);
			lx = x + 12;
			ly = y - 20;
		} else {
			Point2D a = new Point2D.Double(from.m_x + from.m_w / 2, from.m_y + from.m_h / 2);
			Point2D b = new Point2D.Double(to.m_x + to.m_w / 2, to.m_y + to.m_h / 2);
			Point2D start = clip(from, b, a);
			Point2D end = clip(to, a, b);
			g.draw(new Line2D.Double(start, end));
			paintArrowHead(g, start.getX(), start.getY(), end.getX(), end.getY());
			lx = (start.getX() + end.getX()) / 2;
			ly = (start.getY() + end.getY()) / 2;
		}
		String text = Integer.toString(count);
		g.setFont(COUNT_FONT);
		Rectangle2D tb = COUNT_FONT.getStringBounds(text, FRC);
		Rectangle2D back = new Rectangle2D.Double(lx - tb.getWidth() / 2 - 2, ly - tb.getHeight() / 2,
				tb.getWidth() + 4, tb.getHeight());
		g.setColor(Color.WHITE);
		g.fill(back);
		g.setColor(new Color(120, 0, 0));
		g.drawString(text, (float) (lx - tb.getWidth() / 2), (float) (ly + tb.getHeight() / 2 - 3));
	}

	/**
	 * @return where the line from <code>outside</code> to the center <code>center</code> of
	 *         <code>v</code> enters the node
	 */
	private static Point2D clip(NodeView v, Point2D outside, Point2D center) {
		double dx = outside.getX() - center.getX(), dy = outside.getY() - center.getY();
		if (dx == 0 && dy == 0) {
			return center;
		}
		double tx = dx == 0 ? Double.MAX_VALUE : (v.m_w / 2) / Math.abs(dx);
		double ty = dy == 0 ? Double.MAX_VALUE : (v.m_h / 2) / Math.abs(dy);
		double t = Math.min(1.0, Math.min(tx, ty));
		return new Point2D.Double(center.getX() + dx * t, center.getY() + dy * t);
	}

	private static void paintArrowHead(Graphics2D g, double x1, double y1, double x2, double y2) {
		double angle = Math.atan2(y2 - y1, x2 - x1);
		Path2D head = new Path2D.Double();
		head.moveTo(x2, y2);
		head.lineTo(x2 - 9 * Math.cos(angle - 0.4), y2 - 9 * Math.sin(angle - 0.4));
		head.lineTo(x2 - 9 * Math.cos(angle + 0.4), y2 - 9 * Math.sin(angle + 0.4));
		head.closePath();
		g.fill(head);
	}

	/**
	 * Prints the graph on one page, scaled down to fit if needed, after the print dialog. With no
	 * printer at all, it asks for a file and prints there as PostScript.
	 */
	public void print() {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(this);
		try {
			StreamPrintServiceFactory[] toFile = PrinterJob.lookupStreamPrintServices("application/postscript");
			if (job.getPrintService() == null && toFile.length > 0) {
				JFileChooser chooser = new JFileChooser();
				chooser.setSelectedFile(new File("graph.ps"));
				if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
					try (OutputStream out = new FileOutputStream(chooser.getSelectedFile())) {
						job.setPrintService(toFile[0].getPrintService(out));
						job.print();
					}
				}
			} else if (job.printDialog()) {
				job.print();
			}
		} catch (PrinterException | IOException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Print", JOptionPane.ERROR_MESSAGE);
		}
	}

	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
		if (pageIndex > 0 || m_views.isEmpty()) {
			return NO_SUCH_PAGE;
		}
		Graphics2D g = (Graphics2D) graphics;
		Rectangle2D bounds = getGraphBounds();
		double scale = Math.min(1.0, Math.min(pageFormat.getImageableWidth() / (bounds.getWidth() + 2),
				pageFormat.getImageableHeight() / (bounds.getHeight() + 2)));
		g.translate(pageFormat.getImageableX() + 1, pageFormat.getImageableY() + 1);
		paintGraph(g, scale);
		return PAGE_EXISTS;
	}

	// ---------- The drawing area

	private NodeView nodeAt(Point p) {
		Point2D gp = toGraph(p);
		List<NodeView> views = new ArrayList<NodeView>(m_views.values());
		for (int i = views.size() - 1; i >= 0; i--) {
			if (views.get(i).bounds().contains(gp)) {
				return views.get(i);
			}
		}
		return null;
	}

	private class Canvas extends JComponent {
		private static final long serialVersionUID = 5339823473458062781L;

		private Point m_dragStart;

		Canvas() {
			setOpaque(true);
			setBackground(Color.WHITE);
			MouseAdapter mouse = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					requestFocusInWindow();
					if (e.isPopupTrigger()) {
						showPopup(e);
						return;
					}
					if (e.getButton() != MouseEvent.BUTTON1) {
						return;
					}
					NodeView hit = nodeAt(e.getPoint());
					boolean adding = e.isControlDown() || e.isShiftDown();
					if (hit == null) {
						m_dragStart = e.getPoint();
						if (!adding && !m_selection.isEmpty()) {
							m_selection.clear();
							fireStateChanged();
						}
						m_rubberBand = new Rectangle(e.getPoint());
					} else {
						if (adding) {
							if (!m_selection.remove(hit)) {
								m_selection.add(hit);
							}
							fireStateChanged();
						} else if (!m_selection.contains(hit) || m_selection.size() > 1 && e.getClickCount() == 1) {
							m_selection.clear();
							m_selection.add(hit);
							fireStateChanged();
						}
						if (!adding && e.getClickCount() == 1) {
							fireNodeHit(hit, HIT_INSPECT);
						} else if (!adding && e.getClickCount() == 2) {
							fireNodeHit(hit, HIT_EXPAND);
						}
					}
					repaint();
				}

				public void mouseDragged(MouseEvent e) {
					if (m_dragStart == null) {
						return;
					}
					if (m_rubberBand != null) {
						m_rubberBand = new Rectangle(m_dragStart);
						m_rubberBand.add(e.getPoint());
					}
					repaint();
					fireViewChanged();
				}

				public void mouseReleased(MouseEvent e) {
					if (m_rubberBand != null) {
						Point2D a = toGraph(m_rubberBand.getLocation());
						Rectangle2D band = new Rectangle2D.Double(a.getX(), a.getY(), m_rubberBand.width / m_zoom,
								m_rubberBand.height / m_zoom);
						boolean changed = false;
						for (NodeView v : m_views.values()) {
							if (band.intersects(v.bounds()) && !m_selection.contains(v)) {
								m_selection.add(v);
								changed = true;
							}
						}
						m_rubberBand = null;
						if (changed) {
							fireStateChanged();
						}
					}
					m_dragStart = null;
					if (e.isPopupTrigger()) {
						showPopup(e);
					}
					repaint();
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
		}

		private void showPopup(MouseEvent e) {
			NodeView hit = nodeAt(e.getPoint());
			if (hit != null && !m_selection.contains(hit)) {
				m_selection.clear();
				m_selection.add(hit);
				fireStateChanged();
				repaint();
			}
			JPopupMenu popup = hit != null && m_selection.size() == 1 ? m_nodePopup
					: !m_selection.isEmpty() ? m_selectionPopup : null;
			if (popup != null) {
				popup.show(this, e.getX(), e.getY());
			}
		}

		protected void paintComponent(Graphics graphics) {
			Graphics2D g = (Graphics2D) graphics.create();
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			g.translate(MARGIN, MARGIN);
			paintGraph(g, m_zoom, m_originX, m_originY);
			g.translate(-MARGIN, -MARGIN);
			if (m_rubberBand != null) {
				g.setColor(new Color(40, 90, 220, 40));
				g.fill(m_rubberBand);
				g.setColor(SELECTION_COLOR);
				g.draw(m_rubberBand);
			}
			g.dispose();
		}
	}
}
