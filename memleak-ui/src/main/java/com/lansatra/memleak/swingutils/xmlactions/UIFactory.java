/*
 * Builds Swing toolbars, popup menus, menu bars and menus from the action lists an ActionManager
 * holds, looking each entry up by ID. Each list is walked in order: a null entry asks for a
 * separator, a String names an action that becomes a button or menu item, and a nested ActionList
 * becomes a submenu. The kind of component follows the action: a StateChangeAction yields a toggle
 * button or check box item, or, when the list gives it a group, a grouped button or radio item
 * sharing one ButtonGroup per group ID and container. Ignored actions yield no component, and each
 * button, menu and menu item that is built is passed to its action's DelegateAction.addJComponent.
 */
package com.lansatra.memleak.swingutils.xmlactions;

import com.lansatra.mc.memleak.ui.MemleakPlugin;
import com.lansatra.mc.memleak.ui.Messages;
import com.lansatra.memleak.swingutils.xmlactions.ui.KeyMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 *
 * UIFactory uses an ActionManager to create UI components
 *
 */

public class UIFactory {
	
    /**
     * Source of action lists, actions and the ignore list; every builder reads it through
     * getActionManager.
     */
    private ActionManager actionManager;
    /**
     * ButtonGroups keyed by an Integer that mixes the group ID and container hash codes; getGroup
     * creates the map on first use, and nothing here removes entries, so later builds into the
     * same container reuse a group.
     */
    private HashMap groupMap;

    /**
     * Construct a UIFactory with a given ActionManager
     * @param actionManager
     */
    public UIFactory(ActionManager actionManager) {
        setActionManager(actionManager);
    }

    public ActionManager getActionManager() {
        return actionManager;
    }

    public void setActionManager(ActionManager actionManager) {
        this.actionManager = actionManager;
    }

    /**
     * Declare which actions to ignore when creating UI components
     * @param ignoredActions List with Objects (action id) that must be ignored
     */
    public void setIgnoredActions(ArrayList ignoredActions) {
        // The ignore list is kept by the ActionManager; the isActionIgnored checks in the builders
        // below read it back from there.
        actionManager.setIgnoredActions(ignoredActions);
    }

    /**
     * Construct a toolbar
     * @param id the toolbar ID (same as ActionList ID)
     * @return a toolbar
     */
    public JToolBar createToolBar(Object id) {
        ActionList al = getActionManager().getActionList(id);
        if (al == null)
            return null;

        // An action registered under the toolbar's own ID is optional; its "Type" value becomes
        // the toolbar's "type" client property, which is null when there is no such action or
        // value.
        String type = null;
        Action action = getActionManager().getAction(id);
        if (action != null)
            type = (String)action.getValue("Type");

        JToolBar toolBar = new JToolBar();
        toolBar.putClientProperty("type", type);
        toolBar.setFloatable(false);

        // Separators are deferred: a null entry only sets this flag, and the separator is added
        // just before the next button that is actually added. E.g. entries [null, "a", null, null,
        // "b", null] give a, separator, b, so leading, doubled and trailing separators vanish, as
        // do separators next to ignored actions.
        boolean doSeparate = false;
        for (Iterator it = al.iterator(); it.hasNext();) {
            Object next = it.next();
            if (next == null) {
                if (toolBar.getComponentCount() > 0)
                    doSeparate = true;  // prepare for a separator
            }
            else if (next instanceof String) {
                // Only String entries become buttons, and nested ActionLists are skipped in a
                // toolbar; the group ID comes from the list, and getGroup ties it to this toolbar.
                AbstractButton button = createButton((String)next, al.getGroup((String)next), toolBar);
                if (button != null) {
                    if (doSeparate) {
                        toolBar.addSeparator();
                        doSeparate = false;
                    }
                    toolBar.add(button);
                }
            }
        }
        return toolBar;
    }

    /**
     * Construct a popup menu
     * @param id the popup menu ID (same as ActionList ID)
     * @return a popup menu
     */
    public JPopupMenu createPopup(Object id) {
        ActionList al = getActionManager().getActionList(id);
        if (al == null)
            return null;

        // Uses the same deferred-separator scheme as createToolBar, so a separator appears only
        // between two added entries, whether those are items or submenus.
        boolean doSeparate = false;
        JPopupMenu popup = new JPopupMenu();
        for (Iterator it = al.iterator(); it.hasNext();) {
            Object next = it.next();
            if (next == null) {
                if (popup.getComponentCount() > 0)
                    doSeparate = true;  // prepare for a separator
            }
            else if (next instanceof String) {
                String actionID = (String)next;
                JMenuItem item = createMenuItem(actionID, al.getGroup(actionID), popup);
                if (item != null) {
                    if (doSeparate) {
                        popup.addSeparator();
                        doSeparate = false;
                    }
                    popup.add(item);
                }
            }
            else if (next instanceof ActionList) {
                // A nested list becomes a submenu built recursively; it is null when its own
                // action is ignored, and then no separator is spent on it.
                JMenu menu = createMenu((ActionList)next);
                if (menu != null) {
                    if (doSeparate) {
                        popup.addSeparator();
                        doSeparate = false;
                    }
                    popup.add(menu);
                }
            }
        }
        return popup;
    }

    /**
     * Construct a menu bar
     * @param id the menu bar  ID (same as ActionList ID)
     * @return a menu bar
     */
    public JMenuBar createMenuBar(Object id) {
        ActionList al = getActionManager().getActionList(id);
        if (al == null)
            return null;

        // Here the flag means a separator was just added: it stops doubled separators, but unlike
        // createToolBar a leading or trailing separator inside a menu is kept.
        boolean doSeparate = false;

        // Create a menu bar
        JMenuBar menuBar = new JMenuBar();

        // Top-level Strings and separators go into the most recent menu built from a nested list;
        // before the first such list, or after one whose action is ignored, they are dropped.
        JMenu parentMenu = null;

        for (Iterator it = al.iterator(); it.hasNext();) {
            Object next = it.next();
            if (next == null) {
                // Separator/Line
                if (parentMenu != null && doSeparate == false) {
                    parentMenu.addSeparator();
                    doSeparate = true;
                }
            }
            else if (next instanceof String) {
                // Menu Item
                String actionID = (String)next;
                if (parentMenu != null) {
                    JMenuItem item = createMenuItem(actionID, al.getGroup(actionID), parentMenu);
                    if (item != null) {
                        parentMenu.add(item);
                        doSeparate = false;
                    }
                }
            }
            else if (next instanceof ActionList) {
                // Sub Menu
                parentMenu = createMenu((ActionList)next);
                if (parentMenu != null) {
                    menuBar.add(parentMenu);
                    doSeparate = false;
                }
            }
        }

        // Register key bindings
        getActionManager().registerKeyBindings(id, menuBar);

        return menuBar;
    }

    /**
     * Construct a menu from the menu bar with a certain id
     * @param menuID
     * @return the menu or null if not found
     */
    public JMenu createMenu(Object menuID) {
        // Returns null when no list has this ID, and otherwise whatever the private builder
        // returns, which is also null when the menu's own action is ignored.
        ActionList al = getActionManager().getActionList(menuID);
        if (al == null)
            return null;
        return createMenu(al);
    }


    // ************************************** PRIVATE AND PROTECTED ****************************************

    private JMenu createMenu(ActionList sub) {
        // The list's action reference supplies the menu's own action; when that action is ignored,
        // the whole list, children included, is skipped and null is returned.
        JMenu menu = null;
        Action action = getAction(sub.getActionRef());
        // getAction throws rather than returning null, so this early return is not reached.
        if (action == null)
            return null;

        // Marks that a separator was just added, so a null right after another null adds nothing
        // while a leading or trailing one is kept. E.g. [null, "a", null, null] gives separator,
        // a, separator.
        boolean doSeparate = false;

        if (actionManager.isActionIgnored(sub.getActionRef()) == false) {
            menu = new JMenu(action);
            configureMenu(menu, action);
            // iterate menu items
            for (Iterator it = sub.iterator(); it.hasNext();) {
                Object next = it.next();
                if (next == null) {
                    // Separator/Line
                    if (doSeparate == false) {
                        menu.addSeparator();
                        doSeparate = true;
                    }
                }
                else if (next instanceof String) {
                    // Menu Item
                    String actionID = (String)next;
                    JMenuItem item = createMenuItem(actionID, sub.getGroup(actionID), menu);
                    if (item != null) {
                        menu.add(item);
                        doSeparate = false;
                    }
                }
                else if (next instanceof ActionList) {
                    // Sub Menu
                    JMenu subMenu = createMenu((ActionList)next);
                    // Submenus come from recursion into this method, so the ignore and separator
                    // rules apply at every level.
                    if (subMenu != null) {
                        menu.add(subMenu);
                        doSeparate = false;
                    }
                }
            }
        }
        return menu;
    }

    /**
     * Casts to DelegateAction, so every menu action must be one or a ClassCastException follows;
     * configureButton and configureMenuItem make the same cast.
     */
    protected static void configureMenu(JMenu menu, Action action) {
        ((DelegateAction)action).addJComponent(menu);
    }

    /**
     * Turns a missing action into a RuntimeException naming the ID, so callers get an action or an
     * exception, never null.
     */
    private Action getAction(String id) {
        Action action = getActionManager().getAction(id);
        if (action == null)
            throw new RuntimeException("ERROR: No Action for "+id);
        return action;
    }

    private ButtonGroup getGroup(String groupID, JComponent comp) {
        if (groupMap == null)
            groupMap = new HashMap();

        // Mixing both hash codes gives items in one container with the same group ID a single
        // shared ButtonGroup, while the same ID in another container usually gets a separate
        // group.
        Integer hash = new Integer(groupID.hashCode() ^ comp.hashCode());
        ButtonGroup group = (ButtonGroup)groupMap.get(hash);
        if (group == null) {
            group = new ButtonGroup();
            groupMap.put(hash, group);
        }
        return group;
    }

    private AbstractButton createButton(String actionID, String groupID, JComponent comp) {

        Action action = getAction(actionID);
        // This branch is not reached: getAction throws for an unknown ID.
        if (action == null) {
            MemleakPlugin.getLogger().log(Level.SEVERE, "Action doesn't exist for " + actionID);
            return null;
        }

        AbstractButton button = null;

        // Create only if action isn't declared to be ignored
        if (actionManager.isActionIgnored(actionID) == false) {
            // State actions become toggle buttons, grouped when the list gives a group ID; all
            // other actions become plain JButtons.
            if (action instanceof StateChangeAction) {
                if (groupID == null)
                    button = createToggleButton((StateChangeAction)action);
                else
                    button = createToggleButton((StateChangeAction)action, getGroup(groupID, comp));
            }
            else
                button = createButton(action);
        }
        return button;
    }

    private JButton createButton(Action action) {
        JButton button = new JButton(action);
        configureButton(button, action);
        return button;
    }

    private JToggleButton createToggleButton(StateChangeAction action) {
        return createToggleButton(action, null);
    }

    private JToggleButton createToggleButton(StateChangeAction action, ButtonGroup group) {
        JToggleButton button = new JToggleButton(action);
        // The action listens to the button's item events, and the button starts in the action's
        // current selected state, whereas the menu items below start unselected.
        button.addItemListener(action);
        button.setSelected(action.isSelected());
        if (group != null)
            group.add(button);
        configureToggleButton(button, action);
        return button;
    }

    protected void configureToggleButton(JToggleButton button, Action action) {
        configureButton(button, action);
        // A ToggleActionPropertyChangeListener built with this button is registered on the action,
        // after the button has been configured.
        action.addPropertyChangeListener(new ToggleActionPropertyChangeListener(button));
    }

    protected void configureButton(AbstractButton button, Action action) {
        // The action's name becomes the tooltip only when it has no short description; the text is
        // then cleared so the button shows no label.
        if (action.getValue(Action.SHORT_DESCRIPTION) == null)
            button.setToolTipText((String)action.getValue(Action.NAME));
        button.setText("");

        ((DelegateAction)action).addJComponent(button);
    }

    private JMenuItem createMenuItem(String actionID, String groupID, JComponent comp) {
        JMenuItem item = null;
        Action action = getAction(actionID);
        // getAction runs before the ignore check, so an unknown ID throws even when that ID is
        // listed as ignored.
        if (actionManager.isActionIgnored(actionID) == false) {
            // In menus a group ID turns a state action into a radio item in the container's
            // ButtonGroup; without one it becomes a check box item.
            if (action instanceof StateChangeAction) {
                if (groupID != null)
                    item = createRadioButtonMenuItem(getGroup(groupID, comp), (StateChangeAction)action);
                else
                    item = createCheckBoxMenuItem((StateChangeAction)action);
            }
            else
                item = createMenuItem(action);
        }
        return item;
    }

    private static JMenuItem createMenuItem(Action action) {
        // Plain actions become KeyMenuItem instances rather than bare JMenuItems.
        KeyMenuItem item = new KeyMenuItem(action);
        configureMenuItem(item, action);
        return item;
    }

    private static JCheckBoxMenuItem createCheckBoxMenuItem(StateChangeAction action) {
        // Check box items start unselected, whatever the action's isSelected reports.
        return createCheckBoxMenuItem(action, false);
    }

    private static JCheckBoxMenuItem createCheckBoxMenuItem(StateChangeAction action, boolean selected) {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
        item.addItemListener(action);
        item.setSelected(selected);
        configureToggleMenuItem(item, action);
        return item;
    }

    private static JRadioButtonMenuItem createRadioButtonMenuItem(ButtonGroup group, StateChangeAction action) {
        return createRadioButtonMenuItem(group, action, false);
    }

    private static JRadioButtonMenuItem createRadioButtonMenuItem(ButtonGroup group, StateChangeAction action, boolean selected) {
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
        item.addItemListener(action);
        item.setSelected(selected);
        // A group is always supplied by createMenuItem through getGroup, so the null test only
        // matters for other callers.
        if (group != null)
            group.add(item);
        configureToggleMenuItem(item, action);
        return item;
    }

    protected static void configureToggleMenuItem(JMenuItem item, Action action) {
        action.addPropertyChangeListener(new ToggleActionPropertyChangeListener(item));
        configureMenuItem(item, action);
    }

    protected static void configureMenuItem(JMenuItem item, Action action) {
        String displaysWindow = (String)action.getValue("DisplaysWindow");
        // Only the exact String "true" counts, and the value is cast to String, so a value of
        // another type under "DisplaysWindow" raises a ClassCastException. E.g. an item named
        // "Open" becomes "Open" followed by Messages.ELLIPSIS.
        if (displaysWindow != null && displaysWindow.equals("true")) {
            item.setText(item.getText() + Messages.ELLIPSIS);
        }

        ((DelegateAction)action).addJComponent(item);
    }
}
