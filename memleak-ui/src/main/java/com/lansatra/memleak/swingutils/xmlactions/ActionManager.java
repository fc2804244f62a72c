/*
 * Keeps a static registry of named action managers, and within each manager the action attributes,
 * action sets and action lists read from an action definition file, building Swing actions from
 * those attributes on first lookup and caching them by ID. loadActions has to run first; until
 * then getAction yields null and the bulk methods find nothing to walk. The bulk methods
 * (enabling, icons, context, commands, component queries) all iterate the attribute map's keys
 * through getAction, so walking them creates every action not yet built. Components, state and
 * commands are then driven through the cached DelegateAction and StateChangeAction objects, while
 * key bindings go to one lazily made KeyBindingManager.
 */
package com.lansatra.memleak.swingutils.xmlactions;

import com.lansatra.mc.memleak.ui.MemleakPlugin;
import com.lansatra.memleak.application.MemleakAppContext;
import com.lansatra.memleak.swingutils.Icons;
import com.lansatra.memleak.swingutils.xmlactions.ui.KeyMenuItem;
import com.lansatra.memleak.swingutils.xmlactions.xml.ActionAttributes;
import com.lansatra.memleak.swingutils.xmlactions.xml.ActionParser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

public class ActionManager {

	/**
	 * Maps each manager to its name; being a WeakHashMap, the registry does not keep a manager
	 * reachable once callers drop it, and its entry then disappears.
	 */
	private static WeakHashMap actionManagers = new WeakHashMap();

	private MemleakAppContext m_context;

	
	private String name;
	
	
	/**
	 * Action ID to ActionAttributes, replaced as a whole by loadActions; its key set is what every
	 * bulk method iterates.
	 */
	private Map attributeMap;
	/**
	 * Cache of built actions, keyed by the ID attribute; filled by createAction and emptied per ID
	 * by unloadActions.
	 */
	private Map actionMap;
	/**
	 * Action set ID to a List of action ID strings; unloadActions casts each entry to String.
	 */
	private Map actionSetMap;
	/**
	 * Action list ID to ActionList, as supplied by the parser.
	 */
	private Map actionListMap;

	private KeyBindingManager keyBindingManager;
	
	/**
	 * Held weakly so a context object can be collected even while it is current.
	 */
	private WeakReference currentContext;
	/**
	 * Static, so one derived font is shared by the buttons of every manager.
	 */
	private static Font smallFont;	
	private UIFactory uiFactory;


	/**
	 * IDs tested by isActionIgnored; null until setIgnoredActions is first called.
	 */
	private ArrayList ignoredActions;


	// **************************** 
    // Component type selectors
    //
	public static final int ALL_CLASSES = 0;

	/**
	 * Selectors for getJComponents; ALL_CLASSES skips filtering, and the two toolbar selectors
	 * also need the button's direct parent JToolBar to carry client property "type" equal to
	 * "main" or "sub".
	 */
	public static final int MENU_ITEM_CLASSES = 1;
	public static final int MENU_CLASSES = 2;
	public static final int MAIN_TOOLBAR_BUTTON_CLASSES = 3;
	public static final int SUB_TOOLBAR_BUTTON_CLASSES = 4;


	// **************************** 
    // Icon and text flags, combined as a bit mask
    //
    public static final int LARGE_ICONS = 1;
	/**
	 * In setJComponentProperties LARGE_ICONS and SMALL_ICONS both load the same IconName icon,
	 * while NO_ICONS alone sets a null icon; for example SMALL_ICONS|TEXT = 2|8 = 10 sets the icon
	 * and the action name as text.
	 */
	public static final int SMALL_ICONS = 2;
	public static final int NO_ICONS = 4;

	/**
	 * TEXT puts the action name on buttons; NO_TEXT alone puts an empty string, and menu items
	 * never get their text changed here.
	 */
	public static final int TEXT = 8;
	public static final int NO_TEXT = 16;
	
	
	/**
	 * Registers the new manager under its name at once; if two managers share a name,
	 * getActionManager returns whichever one the map iteration meets first.
	 */
	public ActionManager(String name, MemleakAppContext context) {
		this.name = name;
		m_context = context;
		actionManagers.put(this, name);
	}

	public static WeakHashMap getActionManagers() {
		return actionManagers;
	}

	/**
	 * Linear scan comparing each stored name value with the requested one; returns null when no
	 * live manager carries that name.
	 */
	public static ActionManager getActionManager(String name) {

		ActionManager actionManager;
		WeakHashMap actionManagers = getActionManagers();

		for (Iterator i = actionManagers.keySet().iterator(); i.hasNext();) {

			Object key = i.next();
			if (key instanceof ActionManager) {

				actionManager = (ActionManager) key;
				if (actionManagers.get(actionManager).equals(name)) {
					return actionManager;
				}
			}
		}
		return null;
	}

	

	public String getName() {
		return name;
	}
	
	public void setUIFactory(UIFactory uiFactory) {
		this.uiFactory = uiFactory;
	}

	/**
	 * Creates a UIFactory bound to this manager on first request and reuses it after that.
	 */
	public UIFactory getUIFactory() {
		if (uiFactory == null) {
			setUIFactory(new UIFactory(this));
		}
		return uiFactory;
	}

	private ActionAttributes getAttributes(Object actionID) {

		if (attributeMap == null) {
			return null;
		} else {
			return (ActionAttributes) attributeMap.get(actionID);
		}
	}

	/**
	 * Removes the attributes and cached actions for every ID in the set, then the set itself;
	 * action lists that name those IDs stay in actionListMap, and an unknown set ID returns
	 * without changes.
	 */
	public void unloadActions(Object actionSetID) {

		DebugUtil.debug("unloadActions({0})", actionSetID);
	
		List actionSet = getActionSet(actionSetID);

		if (actionSet == null) {
			return;
		}
		
		// **************************** 
        // Remove action attributes and actions that correspond to the actions that
        // made up the set.
		for (Iterator i = actionSet.iterator(); i.hasNext();) {
			String actionID = (String) i.next();
			if (attributeMap != null) {
				attributeMap.remove(actionID);
			}
			if (actionMap != null) {
				actionMap.remove(actionID);
			}
		}
		if (actionSetMap != null) {
			actionSetMap.remove(actionSetID);
		}
	}

	/**
	 * Returns the attribute map's key set, which is null before loadActions.
	 */
	public Set getActionIDs() {
		if (attributeMap == null) {
			return null;
		} else {
			return attributeMap.keySet();
		}
	}

	/**
	 * Makes an empty map when none exists, so the result is never null.
	 */
	public Set getActionSetIDs() {
		if (actionSetMap == null) {
			actionSetMap = new HashMap();
		}
		return actionSetMap.keySet();
	}

	private List getActionSet(Object actionSetID) {
		if (actionSetMap == null) {
			actionSetMap = new HashMap();
		}

		return (List) actionSetMap.get(actionSetID);
	}

	public Set getActionListIDs() {
		if (actionListMap == null) {
			actionListMap = new HashMap();
		}
		return actionListMap.keySet();
	}

	public ActionList getActionList(Object actionListID) {
		if (actionListMap == null) {
			return null;
		} else {
			return (ActionList) actionListMap.get(actionListID);
		}
	}

	private void addAction(String actionID, Action action) {
		if (actionMap == null) {
			actionMap = new HashMap();
		}

		actionMap.put(actionID, action);
	}

	/**
	 * Answers from the cache first; on a miss it builds the action from its attributes, and an ID
	 * without attributes yields null and caches nothing, so each later call misses again.
	 */
	public Action getAction(Object actionID) {

		if (actionMap == null) {
			actionMap = new HashMap();
		}

		Action action = (Action) actionMap.get(actionID);

		if (action == null) {
			action = createAction(getAttributes(actionID));
		}
		return action;
	}

	/**
	 * A toggle action is also a DelegateAction, because createAction stores both kinds in a
	 * DelegateAction variable, so this returns either kind.
	 */
	private DelegateAction getDelegateAction(Object actionID) {

		Action action = getAction(actionID);
		if (action instanceof DelegateAction) {
			return (DelegateAction) action;
		}
		return null;
	}

	private StateChangeAction getStateChangeAction(Object actionID) {

		Action action = getAction(actionID);
		if (action instanceof StateChangeAction) {
			return (StateChangeAction) action;
		}
		return null;
	}
	
	/**
	 * Like all lookups here, this may build and cache the action as a side effect.
	 */
	public boolean isStateChangeAction(Object actionID) {
		if (getStateChangeAction(actionID) != null) {
			return true;
		} 
		return false;
	}

	/**
	 * Unknown IDs are ignored silently.
	 */
	public void setEnabled(Object actionID, boolean enabled) {
		Action action = getAction(actionID);
		if (action != null) {
			action.setEnabled(enabled);
		}
	}

	/**
	 * Returns false for an ID that has no attributes.
	 */
	public boolean isEnabled(Object actionID) {
		Action action = getAction(actionID);
		if (action != null) {
			return action.isEnabled();
		}
		return false;
	}

	/**
	 * Only toggle actions take a selected state; for any other ID the call does nothing.
	 */
	public void setSelected(Object actionID, boolean selected) {
		StateChangeAction a = getStateChangeAction(actionID);
		if (a != null) {
			a.setSelected(selected);
		}
	}

	public boolean isSelected(Object actionID) {
		StateChangeAction a = getStateChangeAction(actionID);
		if (a != null) {
			return a.isSelected();
		}
		return false;
	}

	// **************************** 
    // Add list of actions to be ignored for this action manager.
    // Calling this more than once adds to the existing list.
	//
	public void setIgnoredActions(ArrayList ignoredActionsList) {
		
		// If list exists, add it to current list...
		if (this.ignoredActions != null) {
			// The first list is kept as given, not copied, so later calls also add to the caller's
			// own list.
			this.ignoredActions.addAll(ignoredActionsList);
		} else {
			this.ignoredActions = ignoredActionsList;
		}
	}
	
	/**
	 * A null ID is never treated as ignored.
	 */
	protected boolean isActionIgnored(String actionID) {
		
		if (ignoredActions != null && actionID != null) {
			if (ignoredActions.contains(actionID)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Replaces the attribute, set and list maps with the parser's; the action cache is left as it
	 * is, so an ID already built keeps its existing Action object.
	 */
	public void loadActions(URL actionDefinitionFile) {

		DebugUtil.debug("loadActions({0})", actionDefinitionFile);

		ActionParser p = ActionParser.getActionParser(actionDefinitionFile);

		attributeMap = p.getAttributeMap();
		actionSetMap = p.getActionSetMap();

		actionListMap = p.getActionListMap();
	}

	/**
	 * One KeyBindingManager is created lazily and reused for every list.
	 */
	public KeyBindingManager createKeyBindings(Object actionListID) {

		if (keyBindingManager == null) {
			keyBindingManager = new KeyBindingManager(this);
		}
		keyBindingManager.createKeyBindings(actionListID);
		return keyBindingManager;
	}

	/**
	 * Does nothing until createKeyBindings has made the KeyBindingManager; the two
	 * registerKeyBinding overloads behave the same way.
	 */
	public void registerKeyBindings(Object actionListID, JComponent component) {
		if (keyBindingManager != null) {
			keyBindingManager.registerKeyBindings(actionListID, component);
		}
	}

	public void registerKeyBinding(Object actionID, JComponent component) {
		if (keyBindingManager != null) {
			keyBindingManager.registerKeyBinding(actionID, component);
		}
	}

	public void registerKeyBinding(Object actionID, JComponent component,
			int condition) {

		if (keyBindingManager != null) {
			keyBindingManager.registerKeyBinding(actionID, component, condition);
		}
	}

	public KeyBindingManager getKeyBindingManager() {
		return keyBindingManager;
	}

	/**
	 * A TYPE attribute equal to "toggle" gives a StateChangeAction, anything else a plain
	 * DelegateAction. A null attrib yields null and caches nothing.
	 */
	private Action createAction(ActionAttributes attrib) {

		DelegateAction action = null;
		if (attrib != null) {
			String type = attrib.getValue(ActionAttributes.TYPE);
			if ("toggle".equals(type)) {
				action = new StateChangeAction(this);
			} else {
				action = new DelegateAction(this);
			}

			// Configured before caching, so cache and callers only ever see a fully populated
			// action.
			configureAction(action, attrib);
			// The cache key is the ID attribute, which is also stored as ACTION_COMMAND_KEY. Later
			// lookups hit the cache only when that value equals the requested ID.
			addAction(attrib.getValue(ActionAttributes.ID), action);
		}

		return action;
	}

	/**
	 * Copies attributes into the action's value table, both under Swing keys and under string keys
	 * such as "SmallIconPath", "IconName" and "AlwaysEnabled" that the icon, enable and
	 * component-property methods read back later.
	 */
	private void configureAction(Action action, ActionAttributes attrib) {

		// DESC feeds both the short and the long description.
		action.putValue(Action.NAME, attrib.getValue(ActionAttributes.NAME));
		action.putValue("SmallIconPath", attrib
				.getValue(ActionAttributes.SMALL_ICON));
		action.putValue("LargerIconPath", attrib
				.getValue(ActionAttributes.LARGE_ICON));
		action.putValue("IconName", attrib
				.getValue(ActionAttributes.ICON));
		action.putValue(Action.ACTION_COMMAND_KEY, attrib
				.getValue(ActionAttributes.ID));
		action.putValue(Action.SHORT_DESCRIPTION, attrib
				.getValue(ActionAttributes.DESC));
		action.putValue(Action.LONG_DESCRIPTION, attrib
				.getValue(ActionAttributes.DESC));
		action.putValue("AlwaysEnabled", attrib
				.getValue(ActionAttributes.ALWAYS_ENABLED));
		action.putValue("DisplaysWindow", attrib
				.getValue(ActionAttributes.DISPLAYS_WINDOW));
		action.putValue("Type", attrib
				.getValue(ActionAttributes.TYPE));

		String mnemonic = attrib.getValue(ActionAttributes.MNEMONIC);
		if (mnemonic != null && !mnemonic.equals("")) {
			// The mnemonic is the char code of the first character; "File" stores Integer 70 for
			// 'F'.
			action.putValue(Action.MNEMONIC_KEY, new Integer(mnemonic.charAt(0)));
		}

		String acceleratorText = attrib.getValue(ActionAttributes.ACCEL);
		if (acceleratorText != null && !acceleratorText.equals("")) {
			// KeyStroke.getKeyStroke returns null for text it cannot parse, so a malformed ACCEL
			// value leaves a null accelerator.
			action.putValue(Action.ACCELERATOR_KEY, KeyStroke
					.getKeyStroke(acceleratorText));
		}

		String keystrokeText = attrib.getValue(ActionAttributes.KEYSTROKE);
		if (keystrokeText != null && !keystrokeText.equals("")) {
			// Kept as raw text under "keystroke" rather than parsed here.
			action.putValue("keystroke", keystrokeText);
		}
	}

	/**
	 * Looks the action up by the command's action ID, which may build it; an ID without attributes
	 * logs a warning and returns null.
	 */
	public DelegateAction addActionCommand(ActionCommand actionCommand) {
		
		StateChangeAction scAction = getStateChangeAction(actionCommand.getActionId());
		
		// Tested first so toggle actions are reached through their StateChangeAction type; the
		// branch after it then only meets plain actions.
		if (scAction != null) {
			scAction.addAction(actionCommand);
			return scAction;
		}

		DelegateAction action = getDelegateAction(actionCommand.getActionId());
		if (action != null) {
			action.addAction(actionCommand);
			return action;
		}

		// Action not yet defined.
		MemleakPlugin.getLogger().log(Level.WARNING,
				"ActionManager.addActionCommand(): Action {0} undefined.", 
				actionCommand.getActionId());

		return null;
	}

	public DelegateAction addStaticActionCommand(ActionCommand actionCommand) {
		
		// Sets the global flag on the command before attaching it, then follows the same path as
		// addActionCommand.
		actionCommand.setGlobal(true);
		
		return addActionCommand(actionCommand);
	}
	
	public void setCurrentContext(Object currentContext) {

		// A null argument clears the context instead of wrapping null.
		this.currentContext = currentContext != null ? new WeakReference(
				currentContext) : null;

		/*
		 * Clear action secondary context stack.
		 */
		Set actionIDs = getActionIDs();
		if (actionIDs != null) {

			for (Iterator i = actionIDs.iterator(); i.hasNext();) {

				Object actionID = i.next();
				Action action = getAction(actionID);

				if (action instanceof DelegateAction) {
					((DelegateAction) action).popCurrentContext();
				}
			}
		}
	}

	public Object getCurrentContext() {

		// Null when no context was set, when it was cleared, or when the context object has been
		// collected.
		return currentContext != null ? currentContext.get() : null;
	}

	public ActionCommand[] getActionCommands(Object context) {

		return getActionCommands(context, false /*global*/);
	}

	public ActionCommand[] getGlobalActionCommands() {

		return getActionCommands(null /*context*/, true /*global*/);
	}

	/**
	 * Asks each action for its command tied to the given context, or for its global command, and
	 * keeps only non-null results; gives an empty array when nothing is loaded.
	 */
	private ActionCommand[] getActionCommands(Object context, boolean global) {

		ArrayList actionCommandList = new ArrayList();

		Set actionIDs = getActionIDs();
		if (actionIDs != null) {

			for (Iterator i = actionIDs.iterator(); i.hasNext();) {

				Object actionID = i.next();
				Action action = getAction(actionID);

				if (action instanceof DelegateAction) {

					ActionCommand ac = null;
					if (!global) {
						ac = ((DelegateAction) action).getAction(context);
					} else {
						ac = ((DelegateAction) action).getGlobalAction();
					}
					if (ac != null) {
						actionCommandList.add(ac);
					}
				}
			}
		}
		return (ActionCommand[])actionCommandList.toArray(new ActionCommand[] {});
	}

	public static void setIconCollectionForActionManagers() {
		// Passes the fixed collection "ix" with fileNameUpdate true to every registered manager.
		setIconCollectionForActionManagers("ix", true);
	}

	public static void setIconCollectionForActionManagers(String iconCollection,
			boolean fileNameUpdate) {

		WeakHashMap actionManagers = ActionManager.getActionManagers();
		for (Iterator i = actionManagers.keySet().iterator(); i.hasNext();) {
			Object key = i.next();
			ActionManager am;
			if (key instanceof ActionManager) {
				am = (ActionManager) key;
			} else {
				continue;
			}

			am.setIconCollectionForAllActions(iconCollection, fileNameUpdate);
		}
	}

	/**
	 * Reloads each action's small icon via Icons.icon from its stored path; when neither path is
	 * set or no icon loads, the current SMALL_ICON stays.
	 */
	public void setIconCollectionForAllActions(String iconCollection,
			boolean fileNameUpdate) {
		Set actionIDs = getActionIDs();

		if (actionIDs != null) {
			for (Iterator i = actionIDs.iterator(); i.hasNext();) {
				Object actionID = i.next();
				Action a = getAction(actionID);

				if (a instanceof DelegateAction) {
					DelegateAction da = (DelegateAction) a;

					String smallIconPath = (String) da
							.getValue("SmallIconPath");
					String largeIconPath = (String) da
							.getValue("LargerIconPath");
					ImageIcon newSmallIcon = null;

					// The small icon path wins; the large one stands in only when there is no small one.
					if (smallIconPath != null) {

						newSmallIcon = Icons.icon(smallIconPath);
					} else if (largeIconPath != null) {
						newSmallIcon = Icons.icon(largeIconPath);
					}
					if (newSmallIcon != null) {
						da.putValue(Action.SMALL_ICON, newSmallIcon);
					}
				}
			}
		}
	}

	/**
	 * Actions whose "AlwaysEnabled" value is exactly "true" are skipped; a null, "TRUE" or any
	 * other value leaves the action subject to the change.
	 */
	public void setEnabledForAllActions(boolean enabled) {
		Set actionIDs = getActionIDs();

		if (actionIDs != null) {
			for (Iterator i = actionIDs.iterator(); i.hasNext();) {
				Object actionID = i.next();
				Action a = getAction(actionID);

				if (a instanceof DelegateAction) {
					DelegateAction a2 = (DelegateAction) a;

					String alwaysEnabled = ((String) a2
							.getValue("AlwaysEnabled"));
					if (alwaysEnabled == null
							|| !alwaysEnabled.equals("true")) {
						a2.setEnabled(enabled);
					}
				}
			}
		}
	}
	
	/**
	 * Sets focusability on every component that getJComponents matches for the type.
	 */
	public void setJComponentsFocusable(int componentType, boolean focus) {
		
		WeakHashMap components = getJComponents(componentType);
		
		if (components != null) {
			for (Iterator i = components.keySet().iterator(); i.hasNext();) {
				Object key = i.next();
				if (key instanceof JComponent) {
					((JComponent)key).setFocusable(focus);
				}
			}
		}
		
	}
	
	
	/**
	 * Expects a map from component to action ID, as getJComponents returns, and changes only menu
	 * items and buttons; a component whose ID has no action would fail at the getValue calls.
	 */
	public void setJComponentProperties(WeakHashMap components, int scenario) {
		
		if (components != null) {
			for (Iterator i = components.keySet().iterator(); i.hasNext();) {
				Object key = i.next();
				
				if (key instanceof JComponent) {
					JComponent component = (JComponent) key;
					Action a = getAction(components.get(component));

					// **************************** 
					// Set icon
					//
					if (isMenuItem(component) || isButton(component)) {

						if ((scenario & LARGE_ICONS) != 0 || (scenario & SMALL_ICONS) != 0
								|| (scenario & NO_ICONS) != 0) {
							String iconName = (String) a
									.getValue("IconName");
							// A missing IconName and the literal text "null" both leave the
							// current icon as it is.
							if (iconName != null && !iconName.equals("null")) {
								ImageIcon icon = null;
								if ((scenario & LARGE_ICONS) != 0 || (scenario & SMALL_ICONS) != 0) {
									icon = Icons.icon(iconName);
								}
								
								if (isMenuItem(component)) {
									((JMenuItem) component).setIcon(icon);
								} else if (isButton(component)) {
									((AbstractButton) component).setIcon(icon);	
								}
							}
						}
					
					
						// **************************** 
						// Set text
						//
						if ((scenario & TEXT) != 0 || (scenario & NO_TEXT) != 0) {
							
							// Starts empty so that NO_TEXT without TEXT clears the button label.
							String text = "";
							
							if ((scenario & TEXT) != 0) {
								text = (String) a.getValue(Action.NAME);
							}
						
							if (isButton(component)) {
								AbstractButton button = (AbstractButton) component;
								// Derived once from the look-and-feel's label font at 10 points
								// and shared after that.
								if (smallFont == null) {
									smallFont = UIManager.getFont("Label.font")
											.deriveFont(10f);
								}
								button.setFont(smallFont);
								button.setText(text);
								button.setVerticalTextPosition(AbstractButton.BOTTOM);
								button
										.setHorizontalTextPosition(AbstractButton.CENTER);
							}
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * 
	 * Returns {@link DelegateAction}s {@link JComponent}s that matches 
	 * 'componentType'. 
	 * 
	 * @param componentType
	 * @return {@link WeakHashMap}
	 */
	public WeakHashMap getJComponents(int componentType) {
		
		return getJComponents(componentType, null);
	}


	/**
	 * 
	 * Returns a {@link DelegateAction}s {@link JComponent} that matches 
	 * 'actionID'. 
	 * 
	 * @param actionID
	 * @return {@link WeakHashMap}
	 */
	public WeakHashMap getJComponents(String actionID) {
	
		return getJComponents(ALL_CLASSES, actionID);
	}
	
	/**
	 * 
	 * Returns a {@link DelegateAction}s {@link JComponent} that matches 
	 * 'componentType' and 'actionID'. 
	 * 
	 * @param actionID
	 * @param componentType
	 * @return {@link JComponent}
	 */
	public JComponent getJComponent(int componentType, String actionID) {
		
		// Returns the first match in WeakHashMap iteration order, which is arbitrary when several
		// components match.
		WeakHashMap components = getJComponents(componentType, actionID);
		Iterator i = components.keySet().iterator();
		
		if (!i.hasNext()) {
			return null;
		}
		return (JComponent) i.next();
	}
	
		
	/**
	 * Builds a fresh map from each matching component to the value held in its action's own
	 * component map; an unknown componentType matches nothing, so the result is empty.
	 */
	private WeakHashMap getJComponents(int componentType, String actionID) {

		WeakHashMap components = new WeakHashMap();
		Set actionIDs = getActionIDs();
		
		if (actionIDs != null) {
			for (Iterator i = actionIDs.iterator(); i.hasNext();) {
				Object action_ID = i.next();
				Action a = getAction(action_ID);

				if (a instanceof DelegateAction) {
					// Reduces to: skip this action when an ID filter is given and differs from it.
					if (actionID != null
							&& !(actionID != null && action_ID
									.equals(actionID))) {
						continue;
					}
					WeakHashMap jComponents = ((DelegateAction) a)
							.getJComponents();
					boolean isOfSpecifiedClass = false;
					for (Iterator j = jComponents.keySet().iterator(); j
							.hasNext();) {
						Object key = j.next();
						if (key instanceof JComponent) {
							
							JComponent jc = (JComponent) key;
							// Starts true so ALL_CLASSES accepts every component; any other
							// selector resets it and the switch decides.
							isOfSpecifiedClass = true;
							if (componentType != ALL_CLASSES) {
								isOfSpecifiedClass = false;
								switch (componentType) {
								case MENU_ITEM_CLASSES:
									if (isMenuItem(jc)) { 
										isOfSpecifiedClass = true;
									}
									break;
								
								case MENU_CLASSES:
									if (isMenu(jc)) { 
										isOfSpecifiedClass = true;
									}
									break;
									
								case MAIN_TOOLBAR_BUTTON_CLASSES:
									if (isButton(jc) && isParentToolBar(jc,"main")) { 
										isOfSpecifiedClass = true;
									}	
									
									break;
	
								case SUB_TOOLBAR_BUTTON_CLASSES:
									if (isButton(jc) && isParentToolBar(jc, "sub")) { 
										isOfSpecifiedClass = true;
									}	
									
									break;
	
								}
							}
							if (isOfSpecifiedClass) {							  
								components
									.put(key, jComponents.get(key));
							}
								
						}
					}
				}
			}
		}
		return components;
	}

	/**
	 * JMenu extends JMenuItem, so menus also count as menu items here and appear under
	 * MENU_ITEM_CLASSES too.
	 */
	private boolean isMenuItem(Object o) {
		if (!(o instanceof KeyMenuItem) && !(o instanceof JMenuItem) && 
				!(o instanceof JCheckBoxMenuItem) && 
				!(o instanceof JRadioButtonMenuItem)) {
			return false;
		
		}
		return true;
	}
	private boolean isMenu(Object o) {
		if (o instanceof JMenu) {
			return true;
		}
		return false;
	}

	
	/**
	 * JToggleButton covers its subclasses such as JCheckBox and JRadioButton, so those count as
	 * buttons too.
	 */
	private boolean isButton(Object o) {
		if (!(o instanceof JButton) && !(o instanceof JToggleButton)) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * Only the direct parent is checked; a button nested inside another container on a toolbar
	 * does not match.
	 */
	private boolean isParentToolBar(Object o, String type) {
		
		if (o instanceof Component) {
			if (o != null) {
				Container parent = ((Component)o).getParent();
				if (parent instanceof JToolBar) {
					if (parent != null) {
						String toolBarType = (String) ((JToolBar) parent).getClientProperty("type");

						if (toolBarType != null && toolBarType.equals(type)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	public MemleakAppContext getContext() {
		 return m_context;
	}
	
	
	// Debugging methods
	 
	public void printActionManager(PrintStream out, ActionManager am) {
		// Prints the set IDs, then the list IDs, then every action's attributes; the last step
		// builds any action not yet cached.
		printActionSets(out);
		printActionLists(out);
		printActions(out);
		
	}

	public void printActionSets(PrintStream out) {
		printAsString(out, getActionSetIDs());
	}

	public void printActionLists(PrintStream out) {
		printAsString(out, getActionListIDs());
	}

	/**
	 * Prints nothing at all for a null set, not even the count line.
	 */
	private void printAsString(PrintStream out, Set s) {
		Iterator i;
		if (s != null) {
			out.println("\nNumber of items: " + s.size());
			for (i = s.iterator(); i.hasNext();) {
				out.println("\t" + i.next());
			}
		}
	}
	
	public void printActionList(PrintStream out, Object actionListID) {
		printActionListRecursive(out, getActionList(actionListID), 1);
	}

	/**
	 * String entries are action IDs, printed as they are; nested lists print their ID and recurse
	 * one tab deeper; a null entry prints "(separator)".
	 */
	private void printActionListRecursive(PrintStream out, ActionList actionList, int tabLevel) {
		if (actionList == null) {
			return;
		}
		
		for (Iterator i = actionList.iterator(); i.hasNext();) {
			
			for (int j=0; j < tabLevel; j++) {
				out.print('\t');
			}
			
			Object listObject = i.next();
			
			if (listObject == null) {
				out.println("(separator)");
			}
			
			if (listObject instanceof String) {
				out.println(listObject);
			} else if (listObject instanceof ActionList) {
				ActionList subList = (ActionList) listObject;
				out.println(subList.getID());
				printActionListRecursive(out, subList, tabLevel + 1);
				
			}
		}
	}
	
	public void printActions(PrintStream out) {

		Set actionIDs = getActionIDs();
	
		if (actionIDs != null) {

			out.println("\nNum actions: " + actionIDs.size());
			
			for (Iterator i = actionIDs.iterator(); i.hasNext();) {
				Object actionID = i.next();
				Action a = getAction(actionID);
				printActionAttributes(out, a);
			}
		}
	}

	/**
	 * Only AbstractAction exposes getKeys, so other Action types print just the header line.
	 */
	public void printActionAttributes(PrintStream out, Action action) {
		Object[] keys;
		out.println("Attributes for " + action.getValue(Action.ACTION_COMMAND_KEY));
		if (action instanceof AbstractAction) {
			keys = ((AbstractAction) action).getKeys();
			for (int i=0; i < keys.length; i++) {
				out.println("\tkey: " + keys[i] + "\tvalue: " + action.getValue((String)keys[i]));
			}
		}
	}
	
	/**
	 * Writes to the plugin logger at FINE and FINER levels rather than to a stream.
	 */
	public void printJComponents(PrintStream out) {
		
		Set actionIDs = getActionIDs();
		
		if (actionIDs != null) {
			for (Iterator i = actionIDs.iterator(); i.hasNext();) {
				
				Object id = i.next();
				Action action = getAction(id);
			
				if (action instanceof DelegateAction) {
					
					DelegateAction delegateAction = (DelegateAction) action;
					Iterator it;
					Object key;
					
					MemleakPlugin.getLogger().log(Level.FINE, "Action: {0}",action.getValue(Action.ACTION_COMMAND_KEY));
					
					for (it = delegateAction.getJComponents().keySet().iterator(); it.hasNext();) {
						
						key = it.next();
						MemleakPlugin.getLogger().log(Level.FINER, "\tjComponents = " + key);
						
					}
				}
			}
		}
		
	}
}
