package com.lansatra.memleak.graph.view;

import y.A.X;

/**
 * Told of what happens in a {@link GraphView}.
 */
public interface GraphViewListener {

	/**
	 * A node was hit with the mouse.
	 * 
	 * @param node
	 *            the node hit
	 * @param hitType
	 *            {@link GraphView#HIT_EXPAND} for a double click, {@link GraphView#HIT_INSPECT} for a
	 *            click selecting the node alone
	 */
	void nodeHit(X node, int hitType);

	/**
	 * The selection, the graph or the zoom changed.
	 */
	void stateChanged();
}
