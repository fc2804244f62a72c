package com.lansatra.memleak.swingutils.xmlactions;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * An action of type "toggle": it has a selected state, shown by its check box, radio and toggle
 * items. Selecting or deselecting an item sets the state and runs the current command.
 */
public class StateChangeAction extends DelegateAction implements ItemListener {
	private static final long serialVersionUID = 1L;

	private boolean selected;

	public StateChangeAction(ActionManager actionManager) {
		super(actionManager);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		boolean old = this.selected;
		this.selected = selected;
		firePropertyChange("selected", Boolean.valueOf(old), Boolean.valueOf(selected));
	}

	public void itemStateChanged(ItemEvent e) {
		setSelected(e.getStateChange() == ItemEvent.SELECTED);
	}
}
