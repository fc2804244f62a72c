package com.lansatra.memleak.swingutils.xmlactions;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

/**
 * The one action of an action id, shared by all menus, buttons and key bindings of that id. It
 * forwards to the ActionCommand registered for the ActionManager's current context (or else to the
 * global command), and is enabled as that command is; with no command for the current context it
 * is disabled. An action of type "menu" (the text of a menu) with no commands stays enabled.
 */
public class DelegateAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	private final ActionManager actionManager;

	/** Context to its command. */
	private final Map<Object, ActionCommand> commands = new WeakHashMap<Object, ActionCommand>();

	private ActionCommand globalCommand;

	/** The components showing this action, each mapped to the action id. */
	private final WeakHashMap<JComponent, Object> jComponents = new WeakHashMap<JComponent, Object>();

	private final PropertyChangeListener commandListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			if ("enabled".equals(evt.getPropertyName())) {
				refresh();
			}
		}
	};

	public DelegateAction(ActionManager actionManager) {
		this.actionManager = actionManager;
	}

	public void addAction(ActionCommand command) {
		if (command.isGlobal()) {
			globalCommand = command;
		} else {
			ActionCommand old = commands.put(command.getCommandContext(), command);
			if (old != null && old != command) {
				old.removePropertyChangeListener(commandListener);
			}
		}
		command.addPropertyChangeListener(commandListener);
		refresh();
	}

	/** The command for the context, or null. */
	public ActionCommand getAction(Object context) {
		return commands.get(context);
	}

	public ActionCommand getGlobalAction() {
		return globalCommand;
	}

	/** The command that runs now: the current context's, else the global one. */
	public ActionCommand getCurrentAction() {
		ActionCommand command = commands.get(actionManager.getCurrentContext());
		return command != null ? command : globalCommand;
	}

	/**
	 * Called when the current context changes. This tool pushes no secondary contexts, so this only
	 * takes up the new context's command and its enabled state.
	 */
	public void popCurrentContext() {
		refresh();
	}

	/** ActionManager sets "Type" when it configures the action: the enabled state follows from it. */
	@Override
	public void putValue(String key, Object newValue) {
		super.putValue(key, newValue);
		if ("Type".equals(key)) {
			refresh();
		}
	}

	private void refresh() {
		if (commands.isEmpty() && globalCommand == null && "menu".equals(getValue("Type"))) {
			return;
		}
		ActionCommand command = getCurrentAction();
		super.setEnabled(command != null && command.isEnabled());
	}

	public void actionPerformed(ActionEvent e) {
		ActionCommand command = getCurrentAction();
		if (command != null && command.isEnabled()) {
			command.execute();
		}
	}

	public void addJComponent(JComponent component) {
		jComponents.put(component, getValue(Action.ACTION_COMMAND_KEY));
	}

	public WeakHashMap getJComponents() {
		return jComponents;
	}
}
