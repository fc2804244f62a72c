package com.lansatra.memleak.graph.model;

import com.lansatra.memleak.IMemLeak;
import com.lansatra.memleak.model_impl.MemleakModel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A graph of nodes and the nodes referring to them, grown from one root node by expanding
 * referrers. Subclasses fetch the referrers of a node from the server.
 */
public abstract class AbstractGraphModel {

	/**
	 * A node referring to another, with the number of references
	 */
	public static class Referrer {
		final DefaultGraphNode m_node;

		final int m_count;

		public Referrer(DefaultGraphNode node, int count) {
			m_node = node;
			m_count = count;
		}
	}

	/**
	 * An edge from a referring node to the node it refers to
	 */
	public static class Edge {
		private final DefaultGraphNode m_from;

		private final DefaultGraphNode m_to;

		private final int m_count;

		Edge(DefaultGraphNode from, DefaultGraphNode to, int count) {
			m_from = from;
			m_to = to;
			m_count = count;
		}

		/** @return the referring node */
		public DefaultGraphNode getFrom() {
			return m_from;
		}

		/** @return the node referred to */
		public DefaultGraphNode getTo() {
			return m_to;
		}

		/** @return the number of references */
		public int getCount() {
			return m_count;
		}
	}

	/**
	 * Told of every change of the graph
	 */
	public interface Listener {
		/**
		 * @param expandedNode
		 *            the node whose referrers were added, null if the graph was rebuilt or cut
		 * @param addedNodes
		 *            the nodes added
		 */
		void graphChanged(DefaultGraphNode expandedNode, List<DefaultGraphNode> addedNodes);

		/**
		 * @param busy
		 *            true while referrers are being fetched from the server
		 */
		void fetching(boolean busy);
	}

	private final MemleakModel m_memleakModel;

	private final Map<String, DefaultGraphNode> m_nodes = new LinkedHashMap<String, DefaultGraphNode>();

	private final List<Edge> m_edges = new ArrayList<Edge>();

	private DefaultGraphNode m_root;

	private Listener m_listener;

	protected AbstractGraphModel(MemleakModel memleakModel) {
		m_memleakModel = memleakModel;
	}

	/**
	 * Fetches the nodes referring to <code>node</code>. A returned node whose key is already in the
	 * graph stands for that node.
	 */
	protected abstract List<Referrer> fetchReferrers(DefaultGraphNode node) throws Exception;

	protected MemleakModel getMemleakModel() {
		return m_memleakModel;
	}

	protected IMemLeak getMemLeak() {
		return m_memleakModel.getUtil().getJRockitMemoryLeakSystem();
	}

	public void setListener(Listener listener) {
		m_listener = listener;
	}

	public DefaultGraphNode getRoot() {
		return m_root;
	}

	public Collection<DefaultGraphNode> getNodes() {
		return Collections.unmodifiableCollection(m_nodes.values());
	}

	public List<Edge> getEdges() {
		return Collections.unmodifiableList(m_edges);
	}

	/**
	 * Starts a new graph holding only <code>root</code>, which is expanded once.
	 */
	protected void setRoot(DefaultGraphNode root, int expandNodes) {
		clearNodes();
		m_root = root;
		addNode(root);
		fireChanged(null, new ArrayList<DefaultGraphNode>(m_nodes.values()));
		if (expandNodes != 0) {
			expandReferredNodes(root, expandNodes);
		}
	}

	/**
	 * Adds the nodes referring to <code>node</code>.
	 * 
	 * @param max
	 *            how many referring nodes not yet in the graph to add (with the edges from those
	 *            already in it), -1 to add all referrers and all of theirs, back to the roots
	 */
	public void expandReferredNodes(DefaultGraphNode node, int max) {
		if (node.m_model != this) {
			return;
		}
		List<DefaultGraphNode> added = new ArrayList<DefaultGraphNode>();
		if (m_listener != null) {
			m_listener.fetching(true);
		}
		try {
			if (max < 0) {
				Set<DefaultGraphNode> visited = new HashSet<DefaultGraphNode>();
				Deque<DefaultGraphNode> queue = new ArrayDeque<DefaultGraphNode>();
				queue.add(node);
				while (!queue.isEmpty()) {
					DefaultGraphNode next = queue.poll();
					if (visited.add(next)) {
						expandOne(next, Integer.MAX_VALUE, added);
						for (Referrer r : next.m_referrers) {
							DefaultGraphNode from = m_nodes.get(r.m_node.getKey());
							if (from != null) {
								queue.add(from);
							}
						}
					}
				}
			} else {
				expandOne(node, max, added);
			}
		} catch (Exception e) {
			m_memleakModel.getContext().handleException(e);
		} finally {
			if (m_listener != null) {
				m_listener.fetching(false);
			}
		}
		fireChanged(node, added);
	}

	private void expandOne(DefaultGraphNode node, int max, List<DefaultGraphNode> added) throws Exception {
		if (node.isRoot()) {
			node.m_referrers = Collections.emptyList();
		}
		if (node.m_referrers == null) {
			node.m_referrers = fetchReferrers(node);
		}
		for (Referrer r : node.m_referrers) {
			DefaultGraphNode from = m_nodes.get(r.m_node.getKey());
			if (from == null) {
				// Only new nodes count against max; edges from nodes already shown come free.
				if (max <= 0) {
					continue;
				}
				from = r.m_node;
				addNode(from);
				added.add(from);
				max--;
			} else if (findEdge(from, node) != null) {
				continue;
			}
			m_edges.add(new Edge(from, node, r.m_count));
		}
	}

	/**
	 * @return true when every referrer fetched for <code>node</code> is in the graph with its edge
	 */
	boolean isAllReferrersShown(DefaultGraphNode node) {
		if (node.m_referrers == null) {
			return false;
		}
		for (Referrer r : node.m_referrers) {
			DefaultGraphNode from = m_nodes.get(r.m_node.getKey());
			if (from == null || findEdge(from, node) == null) {
				return false;
			}
		}
		return true;
	}

	private Edge findEdge(DefaultGraphNode from, DefaultGraphNode to) {
		for (Edge e : m_edges) {
			if (e.m_from == from && e.m_to == to) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Removes the nodes in <code>nodes</code> and their edges. The nodes they referred to can be
	 * expanded again.
	 */
	public void remove(List nodes) {
		for (Object o : nodes) {
			DefaultGraphNode node = (DefaultGraphNode) o;
			if (m_nodes.get(node.getKey()) == node) {
				m_nodes.remove(node.getKey());
				node.m_model = null;
				if (node == m_root) {
					m_root = null;
				}
			}
		}
		for (int i = m_edges.size() - 1; i >= 0; i--) {
			Edge e = m_edges.get(i);
			if (e.m_from.m_model != this || e.m_to.m_model != this) {
				m_edges.remove(i);
			}
		}
		fireChanged(null, new ArrayList<DefaultGraphNode>());
	}

	/**
	 * Empties the graph.
	 */
	public void destroy() {
		clearNodes();
		fireChanged(null, new ArrayList<DefaultGraphNode>());
	}

	private void clearNodes() {
		for (DefaultGraphNode node : m_nodes.values()) {
			node.m_model = null;
		}
		m_nodes.clear();
		m_edges.clear();
		m_root = null;
	}

	private void addNode(DefaultGraphNode node) {
		node.m_model = this;
		m_nodes.put(node.getKey(), node);
	}

	private void fireChanged(DefaultGraphNode expandedNode, List<DefaultGraphNode> added) {
		if (m_listener != null) {
			m_listener.graphChanged(expandedNode, added);
		}
	}
}
