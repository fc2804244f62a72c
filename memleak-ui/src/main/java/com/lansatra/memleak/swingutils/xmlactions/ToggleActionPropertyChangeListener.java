/*
 * Mirrors the "selected" property onto one button: it copies each new selected value onto the
 * button and ignores every other property change.
 */
package com.lansatra.memleak.swingutils.xmlactions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;

/**
 * Keeps a toggle button or item selected as its StateChangeAction is.
 */
public class ToggleActionPropertyChangeListener implements PropertyChangeListener {
	private final AbstractButton button;

	public ToggleActionPropertyChangeListener(AbstractButton button) {
		this.button = button;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if ("selected".equals(evt.getPropertyName())) {
			// The cast assumes a Boolean value, which StateChangeAction.setSelected fires.
			button.setSelected(((Boolean) evt.getNewValue()).booleanValue());
		}
	}
}
