package com.lansatra.memleak.model_impl;

import com.lansatra.memleak.IObjectSpecifier;
import com.lansatra.memleak.graph.model.DefaultGraphNode;

/**
 * A node of the instance graph: an object, or a root holding objects (a static field, a thread or
 * JNI global handles).
 */
public class NodeInInstanceGraph extends DefaultGraphNode implements IObjectSpecifier {

	private final int m_objectId;

	private final String m_rootLabel;

	/**
	 * An object node.
	 */
	public NodeInInstanceGraph(String typeName, int objectId) {
		super("object:" + objectId, typeName);
		m_objectId = objectId;
		m_rootLabel = null;
	}

	/**
	 * A root node.
	 * 
	 * @param key
	 *            identifies the root within the graph
	 * @param typeName
	 *            the type holding the root, for example the class declaring a static field
	 * @param label
	 *            the text shown after the type, for example ".field (static)"
	 */
	public NodeInInstanceGraph(String key, String typeName, String label) {
		super(key, typeName);
		m_objectId = -1;
		m_rootLabel = label;
	}

	/**
	 * @return the object's id, -1 for a root
	 */
	public int getObjectId() {
		return m_objectId;
	}

	public boolean isRoot() {
		return m_rootLabel != null;
	}

	public String getLabel(boolean showPackageNames) {
		if (isRoot()) {
			return (getTypeName() == null ? "" : displayName(getTypeName(), showPackageNames)) + m_rootLabel;
		}
		return displayName(getTypeName(), showPackageNames) + " @" + m_objectId;
	}
}
