/*
 * Keeps key bindings for actions and installs them on Swing components. Key strokes are parsed
 * from each action's "keystroke" value into MultiKeyBinding objects keyed by action ID; binding an
 * action to a component then looks up that entry, puts its keys into a MultiComponentInputMap and
 * puts the action into the component's ActionMap. Parsing must therefore happen before binding for
 * the same ID: the per-component registerKeyBindings does both item by item, while the
 * two-argument form only parses keys and records the sub-lists. Every binding request is also
 * recorded per action ID as a ComponentInfo.
 */
package com.lansatra.memleak.swingutils.xmlactions.keys;

import com.lansatra.mc.memleak.ui.MemleakPlugin;
import com.lansatra.memleak.swingutils.xmlactions.ActionList;
import com.lansatra.memleak.swingutils.xmlactions.ActionManager;
import com.lansatra.memleak.swingutils.xmlactions.DebugUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * This class registers actions for key bindings.
 * 
 * 
 */
public class BindingManagerImpl {

	/**
	 * Maps action ID to MultiKeyBinding; doRegister fills it, and a later registration for the
	 * same ID replaces the earlier entry.
	 */
	private Map actionKeyBindingMap;

	/**
	 * Maps action ID to a list of ComponentInfo with one entry appended per binding request, so
	 * binding the same action to one component twice adds two entries.
	 */
	private Map actionComponentMap;

	/**
	 * Maps the ID of each sub list read by registerKeyBindings(ActionManager, Object) to the list.
	 */
	private Map actionListMap;
	
	public BindingManagerImpl() {
		actionKeyBindingMap = new HashMap();
		actionComponentMap = new HashMap();
		actionListMap = new HashMap();
	}

	/**
	 * Register the key bindings of the actions in the sub lists of the
	 * given action list.
	 * 
	 * @param actionManager
	 * @param menuID
	 */
	public void registerKeyBindings(ActionManager actionManager, Object menuID) {
		ActionList al = actionManager.getActionList(menuID);
		if (al == null)
			return;
		
		if (actionListMap == null)
			actionListMap = new HashMap();

		// Only direct sub-lists are recorded and parsed; Strings and nulls at the top level are
		// skipped, and doRegister refuses lists nested inside a sub-list.
		for (Iterator it = al.iterator(); it.hasNext();) {
			Object o = it.next();
			
			if (o instanceof ActionList) {
				ActionList subAl = (ActionList)o;
				DebugUtil.debug("BindingManagerImpl.register: {0}", subAl.getID());
				actionListMap.put(subAl.getID(), subAl);
				doRegister(actionManager, subAl);
			}
		}
	}
	
	/**
	 * Unlike the two-argument form, this walks nested lists to any depth and binds each action to
	 * comp as well as parsing its keys.
	 */
	public void registerKeyBindings(ActionManager actionManager, Object menuID, JComponent comp) {
		ActionList al = actionManager.getActionList(menuID);
		if (al == null)
			return;
		
		doRegisterKeyBindings(actionManager, al, comp);
	}
	
	private void doRegisterKeyBindings(ActionManager actionManager, ActionList al, JComponent comp) {
		if (al == null)
			return;
		
		DebugUtil.debug("BindingManagerImpl.register: {0}", al.getID());
		for (Iterator it = al.iterator(); it.hasNext();) {
			Object o = it.next();

			if (o instanceof String) {
				String actionID = (String) o;
				// The action's key stroke is parsed first, so the binding map holds it when the
				// action is bound to the component below.
				Action action = actionManager.getAction(actionID);
				
				if (action != null)
					doRegister(actionID, action);
				else
					MemleakPlugin.getLogger().log(Level.SEVERE, "[KeyBindingManager] Action: {0} not found!", o);
				// Binding always uses WHEN_IN_FOCUSED_WINDOW, the one condition addToInputMap acts
				// on; a missing action still reaches registerAction and is logged there a second
				// time.
				registerAction(actionManager, actionID, comp, JComponent.WHEN_IN_FOCUSED_WINDOW);
			}
			else if (o instanceof ActionList) {
				doRegisterKeyBindings(actionManager, (ActionList)o, comp);
			}
		}
	}

	/**
	 * Keys are found only if doRegister has already parsed this action; otherwise the request is
	 * still recorded, but nothing is bound.
	 */
	public void registerAction(ActionManager actionManager, Object key, JComponent target, int condition) {
		
		Action action = actionManager.getAction(key);

		if (action != null)
			doRegisterAction(action, target, condition);
		else
			MemleakPlugin.getLogger().log(Level.SEVERE, "[KeyBindingManager] Action: {0} not found!", key);
	}

	public void registerKeyBinding(Action action, JComponent target, int condition) {
		doRegisterAction(action, target, condition);
	}

	public void registerAction(Action action, JComponent target, int condition) {

		doRegisterAction(action, target, condition);
	}
	
	public Set getActionListIDs() {
		// Returns the HashMap's live key view, so it shows lists recorded later, and removing a
		// key from it removes that list.
		return actionListMap.keySet();
	}
	
	public ActionList getActionList(Object key) {
		return (ActionList)actionListMap.get(key);
	}

	public MultiKeyBinding getKeyBinding(Object key) {
		return (MultiKeyBinding)actionKeyBindingMap.get(key);
	}

	// ******************************** PRIVATE METHODS ***********************************
	
	private void doRegister(ActionManager actionManager, ActionList al) {
		for (Iterator it = al.iterator(); it.hasNext();) {
			Object o = it.next();

			if (o == null)
				DebugUtil.debug("KeyBindingManager.register: null/separator (ignored)");
			
			if (o instanceof String) {
				String actionID = (String) o;
				Action action = actionManager.getAction(actionID);
				
				if (action != null)
					doRegister(actionID, action);
				else
					MemleakPlugin.getLogger().log(Level.SEVERE, "[KeyBindingManager] Action: {0} not found!", o);
			}
			else if (o instanceof ActionList) {
				MemleakPlugin.getLogger().log(Level.SEVERE, "[KeyBindingManager] {0} is not allowed!", o);
			}
		}
	}

	private void doRegister(String actionID, Action action) {
		DebugUtil.debug("KeyBindingManager register Action: {0}", actionID);
		
		KeyStroke[] keyStrokes = null;
		
		// The value must be a String; when it is absent, keyStrokes stays null.
		String defaultKeyStroke = (String)action.getValue("keystroke");
		if (defaultKeyStroke != null) {
			keyStrokes = KeyUtilities.stringToKeys(defaultKeyStroke);
			
			if (keyStrokes == null)
				MemleakPlugin.getLogger().log(Level.WARNING, "[KeyBindingManager] Can't parse key stroke: {0} for Action: {1} (ignored)", new Object[] { defaultKeyStroke, actionID });
		}
		else
			DebugUtil.debug("KeyBindingManager default key stroke undefined for Action: {0} (ignored)", actionID);
		
		// A binding is stored even with null keys, so getKeyBinding finds every parsed action,
		// while doBindAction treats an entry with null keys as unbound.
		MultiKeyBinding kb = new MultiKeyBinding(actionID, keyStrokes);
		actionKeyBindingMap.put(actionID, kb);
	}

	private void doRegisterAction(Action action, JComponent target, int condition) {
		// Lookups use the action's ACTION_COMMAND_KEY, not the key it was fetched by, so a parsed
		// binding is found only when the two are equal.
		String actionID = (String)action.getValue(Action.ACTION_COMMAND_KEY);
		DebugUtil.debug("KeyBindingManager register: Action: {0} comp: {1}", new Object[] { actionID, target });
		addToComponentMap(actionID, action, target, condition);
		doBindAction(actionID, action, target, condition);
	}

	private void doBindAction(String actionID, Action action, JComponent target, int condition) {
		MultiKeyBinding kb = (MultiKeyBinding)actionKeyBindingMap.get(actionID);

		// With no parsed entry, or one without keys, neither map is touched; otherwise the keys
		// are also stored on the action under "KeyStrokes".
		if (kb != null && kb.getKeys() != null ) {
			KeyStroke[] keyStrokes = kb.getKeys();
			
			if (keyStrokes != null) {
				action.putValue("KeyStrokes", keyStrokes);
	
				DebugUtil.debug("InputMap: bind keyStrokes: {0} to: action: {1}", new Object[] { KeyUtilities.keysToString(keyStrokes), actionID });
				addToInputMap(kb, target, condition);
			}
			DebugUtil.debug("ActionMap: bind action: {0}", actionID);
			// The ActionMap entry is made whatever the condition, but addToInputMap acts only on
			// WHEN_IN_FOCUSED_WINDOW, so other conditions get no key mapping.
			target.getActionMap().put(actionID, action);
		}
		else {
			DebugUtil.debug("InputMap: no key binding defined for: {0} (ignored)", actionID);
		}
	}
	
	/**
	 * Holds one binding request; the code here only creates these records and stores them.
	 */
	class ComponentInfo {
		JComponent comp;
		int condition;
		Action action;
		
		ComponentInfo(Action action, JComponent comp, int condition) {
			this.action = action;
			this.comp = comp;
			this.condition = condition;
		}
	}

	private void addToInputMap(MultiKeyBinding kb, JComponent target, int condition) {
		// only support WHEN_IN_FOCUSED_WINDOW for now
		if (condition == JComponent.WHEN_IN_FOCUSED_WINDOW)
			getMultiComponentInputMap(target, condition).put(kb);
	}
	
	private MultiComponentInputMap getMultiComponentInputMap(JComponent target, int condition) {
		InputMap imap = target.getInputMap(condition);
		
		// The component's map is replaced once by a MultiComponentInputMap whose parent is the old
		// map, so keys missing from the new map fall back to earlier bindings; later calls find
		// and reuse it.
		if (!(imap instanceof MultiComponentInputMap)) {
			imap = new MultiComponentInputMap(target);
			imap.setParent(target.getInputMap(condition));
			target.setInputMap(condition, imap);			
		}
		
		return (MultiComponentInputMap)imap;
	}

	private void addToComponentMap(String actionID, Action action, JComponent comp, int condition) {
        ComponentInfo info = new ComponentInfo(action, comp, condition);
		getComponentInfoList(actionID).add(info);
	}
	
	private List getComponentInfoList(String actionID) {
		// Creates and stores an empty list on the first use of an ID, so the caller can append
		// without a null check.
		List list = (List)actionComponentMap.get(actionID);
		
		if (list == null) {
			list = new ArrayList();
			actionComponentMap.put(actionID, list);
		}

		return list;
	}
}
