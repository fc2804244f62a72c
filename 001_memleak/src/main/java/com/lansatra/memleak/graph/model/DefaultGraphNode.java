package com.lansatra.memleak.graph.model;

import com.lansatra.memleak.util.TypeName;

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
	 * @return the readable form of an internal type name, with or without its package
	 */
	public static String displayName(String typeName, boolean showPackageNames) {
		String name = new TypeName(typeName).toString();
		if (!showPackageNames) {
			int dims = name.indexOf('[');
			String base = dims < 0 ? name : name.substring(0, dims);
			name = base.substring(base.lastIndexOf('.') + 1) + (dims < 0 ? "" : name.substring(dims));
		}
		return name;
	}
}
