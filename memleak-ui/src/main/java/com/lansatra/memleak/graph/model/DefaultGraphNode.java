package com.lansatra.memleak.graph.model;

import java.util.List;

/**
 * A node of an {@link AbstractGraphModel}. The model fetches the nodes referring to it once and
 * keeps them here, so later expansions add the next ones without asking the server again.
 */
public class DefaultGraphNode implements GraphNode {

	private final String m_key;

	private final String m_typeName;

	/**
	 * The model the node is in, null once removed
	 */
	AbstractGraphModel m_model;

	/**
	 * The referring nodes as fetched, null until fetched
	 */
	List<AbstractGraphModel.Referrer> m_referrers;

	/**
	 * @param key
	 *            identifies the node within its graph
	 * @param typeName
	 *            internal name of the node's type
	 */
	public DefaultGraphNode(String key, String typeName) {
		m_key = key;
		m_typeName = typeName;
	}

	public String getKey() {
		return m_key;
	}

	public String getTypeName() {
		return m_typeName;
	}

	public String getLabel(boolean showPackageNames) {
		return displayName(m_typeName, showPackageNames);
	}

	/**
	 * @return true if no node can refer to this one (a static field or a thread root)
	 */
	public boolean isRoot() {
		return false;
	}

	public boolean isAllReferredNodesExpanded() {
		return isRoot() || (m_model != null && m_model.isAllReferrersShown(this));
	}

	public String toString() {
		return getLabel(true);
	}

	/**
	 * @return the readable form of an internal type name (java/lang/String, [Ljava/lang/Object;,
	 *         [[I), with or without its package: java.lang.String, Object[], int[][]
	 */
	public static String displayName(String typeName, boolean showPackageNames) {
		int dims = 0;
		while (dims < typeName.length() && typeName.charAt(dims) == '[') {
			dims++;
		}
		String name = typeName.substring(dims);
		if (dims > 0) {
			int p = "ZBCSIJFD".indexOf(name);
			name = name.length() == 1 && p >= 0 ? PRIMITIVES[p] : name.substring(1, name.length() - 1);
		}
		name = name.replace('/', '.');
		if (!showPackageNames) {
			name = name.substring(name.lastIndexOf('.') + 1);
		}
		StringBuilder result = new StringBuilder(name);
		for (int i = 0; i < dims; i++) {
			result.append("[]");
		}
		return result.toString();
	}

	private static final String[] PRIMITIVES = { "boolean", "byte", "char", "short", "int", "long", "float", "double" };
}
