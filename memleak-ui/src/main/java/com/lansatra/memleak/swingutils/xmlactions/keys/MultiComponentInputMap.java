package com.lansatra.memleak.swingutils.xmlactions.keys;

import javax.swing.ComponentInputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * A component's WHEN_IN_FOCUSED_WINDOW input map that takes whole MultiKeyBindings: every stroke
 * of a binding is mapped to its action.
 */
public class MultiComponentInputMap extends ComponentInputMap {
	private static final long serialVersionUID = 1L;

	public MultiComponentInputMap(JComponent component) {
		super(component);
	}

	public void put(MultiKeyBinding binding) {
		for (KeyStroke key : binding.getKeys()) {
			put(key, binding.getActionName());
		}
	}
}
