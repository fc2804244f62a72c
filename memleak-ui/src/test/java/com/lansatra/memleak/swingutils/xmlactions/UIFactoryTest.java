/*
 * Checks two ways ActionManager turns action lists into Swing parts. One test builds a toolbar
 * from the tool's own actions file. The other registers key bindings for a list read from a small
 * temporary actions file.
 */
package com.lansatra.memleak.swingutils.xmlactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lansatra.memleak.application.MemleakApp;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.junit.Test;

/**
 * Components built from action lists: toolbars and key bindings.
 */
public class UIFactoryTest {

	@Test
	public void toolBarOfAListWithoutAnActionOfItsOwn() {
		ActionManager am = new ActionManager("toolbar-test", null);
		am.loadActions(MemleakApp.class.getResource(MemleakApp.ACTIONS_FILE));
		JToolBar toolBar = am.getUIFactory().createToolBar("trend-popup");
		assertNotNull(toolBar);
		// Four commands, a separator, and Refresh.
		assertEquals(6, toolBar.getComponentCount());
	}

	@Test
	public void keysOfAListNotReadBeforeAreBound() throws Exception {
		File file = File.createTempFile("actions", ".xml");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "<actions><action-set id=\"set\">"
				+ "<action id=\"find-command\" name=\"Find\" keystroke=\"ctrl K\"/></action-set>"
				+ "<action-list id=\"find-list\"><action idref=\"find-command\"/></action-list></actions>");
		ActionManager am = new ActionManager("keys-test", null);
		am.loadActions(file.toURI().toURL());
		// Bindings are created for menubar, which the temporary file does not define; find-list's
		// keystroke must still be bound when it is registered afterwards.
		am.createKeyBindings("menubar");
		JPanel panel = new JPanel();
		am.registerKeyBindings("find-list", panel);
		// The focused-window input map maps ctrl K to the action id, and the action map holds an
		// action under that same id.
		assertEquals("find-command",
				panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke("ctrl K")));
		assertNotNull(panel.getActionMap().get("find-command"));
	}
}
