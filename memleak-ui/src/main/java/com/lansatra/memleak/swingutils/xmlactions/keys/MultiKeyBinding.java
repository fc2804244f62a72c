package com.lansatra.memleak.swingutils.xmlactions.keys;

import javax.swing.KeyStroke;

/**
 * The key strokes of one action; each of them runs the action.
 */
public class MultiKeyBinding {
	private final String actionName;

	private final KeyStroke[] keys;

	/** keys may be null: the action has no keys. */
	public MultiKeyBinding(String actionName, KeyStroke[] keys) {
		this.actionName = actionName;
		this.keys = keys;
	}

	public String getActionName() {
		return actionName;
	}

	public KeyStroke[] getKeys() {
		return keys;
	}
}
