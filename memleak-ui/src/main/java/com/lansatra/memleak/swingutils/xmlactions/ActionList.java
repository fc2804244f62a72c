package com.lansatra.memleak.swingutils.xmlactions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A list of the actions file: a menu bar, menu, popup or toolbar. Its entries are action ids
 * (String), separators (null) and nested lists (ActionList). A nested list is a menu whose text
 * comes from the action named by its action ref.
 */
public class ActionList extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;

	private final String id;

	private final String actionRef;

	/** Action id to the id of its button group (radio items). */
	private final Map<String, String> groups = new HashMap<String, String>();

	public ActionList(String id, String actionRef) {
		this.id = id;
		this.actionRef = actionRef;
	}

	public String getID() {
		return id;
	}

	public String getActionRef() {
		return actionRef;
	}

	public void setGroup(String actionId, String groupId) {
		groups.put(actionId, groupId);
	}

	/** The group of the action in this list, or null. */
	public String getGroup(String actionId) {
		return groups.get(actionId);
	}

	@Override
	public String toString() {
		return id;
	}
}
