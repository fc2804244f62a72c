package com.lansatra.memleak.swingutils.xmlactions.ui;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * The menu item of a plain action. Its key is the action's accelerator; the keys bound through the
 * KeyBindingManager work in the whole window and are not repeated on the item.
 */
public class KeyMenuItem extends JMenuItem {
	private static final long serialVersionUID = 1L;

	public KeyMenuItem(Action action) {
		super(action);
	}
}
