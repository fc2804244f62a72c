package com.lansatra.memleak.swingutils.xmlactions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * What one action id does in one context (a screen). The ActionManager's DelegateAction for the id
 * forwards to the command of the current context and shows its enabled state.
 */
public abstract class ActionCommand extends AbstractAction {
	private static final long serialVersionUID = 1L;

	private final Object context;

	private final String actionId;

	private boolean global;

	public ActionCommand(Object context, String actionId) {
		this.context = context;
		this.actionId = actionId;
	}

	public abstract void execute();

	public void actionPerformed(ActionEvent e) {
		if (isEnabled()) {
			execute();
		}
	}

	public Object getCommandContext() {
		return context;
	}

	public String getActionId() {
		return actionId;
	}

	/** A global command serves its action id in every context that has no command of its own. */
	public boolean isGlobal() {
		return global;
	}

	public void setGlobal(boolean global) {
		this.global = global;
	}
}
