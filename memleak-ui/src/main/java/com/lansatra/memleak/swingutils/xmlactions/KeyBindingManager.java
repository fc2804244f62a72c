package com.lansatra.memleak.swingutils.xmlactions;

import com.lansatra.memleak.swingutils.xmlactions.keys.BindingManagerImpl;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * The key bindings (attribute "keystroke") of an ActionManager's actions.
 */
public class KeyBindingManager {
	private final ActionManager actionManager;

	private final BindingManagerImpl impl = new BindingManagerImpl();

	public KeyBindingManager(ActionManager actionManager) {
		this.actionManager = actionManager;
	}

	/** Reads the key strokes of the actions in the sub lists of the action list. */
	public void createKeyBindings(Object actionListID) {
		impl.registerKeyBindings(actionManager, actionListID);
	}

	/** Binds the keys of every action in the action list to the component. */
	public void registerKeyBindings(Object actionListID, JComponent component) {
		impl.registerKeyBindings(actionManager, actionListID, component);
	}

	public void registerKeyBinding(Object actionID, JComponent component) {
		registerKeyBinding(actionID, component, JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public void registerKeyBinding(Object actionID, JComponent component, int condition) {
		Action action = actionManager.getAction(actionID);
		if (action != null) {
			impl.registerKeyBinding(action, component, condition);
		}
	}
}
