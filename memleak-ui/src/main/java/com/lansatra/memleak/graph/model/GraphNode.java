package com.lansatra.memleak.graph.model;

/**
 * A node of a reference graph: a type or an object, with the nodes referring to it.
 */
public interface GraphNode {

	/**
	 * @return the internal name of the node's type, for example java/util/HashMap$Node
	 */
	String getTypeName();

	/**
	 * @param showPackageNames
	 *            true to show the type with its package
	 * @return the text drawn in the node
	 */
	String getLabel(boolean showPackageNames);

	/**
	 * @return true when every node referring to this one is in the graph
	 */
	boolean isAllReferredNodesExpanded();
}
