/*
 * Loads an actions XML file into three lookup maps: action attributes by action id, the action ids
 * of each action-set by set id, and ActionList trees by list id. getActionParser reads the file
 * into a DOM, then parse walks the root's children and hands action-list elements to parseList.
 * parseList recurses through addEntries for actions, separators, groups and nested lists. The maps
 * are filled once during loading and are then exposed as they are by the getters.
 */
package com.lansatra.memleak.swingutils.xmlactions.xml;

import com.lansatra.memleak.swingutils.xmlactions.ActionList;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an actions file:
 *
 * <pre>
 * &lt;actions&gt;
 *   &lt;action-set id="..."&gt;
 *     &lt;action id="start-command" name="Start" mnemonic="S" accel="ctrl T" desc="..."/&gt;
 *   &lt;/action-set&gt;
 *   &lt;action-list id="menubar"&gt;
 *     &lt;action-list id="trend-menu" actionref="trend-menu"&gt;
 *       &lt;action idref="start-command"/&gt;
 *       &lt;separator/&gt;
 *       &lt;group id="..."&gt;&lt;action idref="..."/&gt;&lt;/group&gt;
 *     &lt;/action-list&gt;
 *   &lt;/action-list&gt;
 * &lt;/actions&gt;
 * </pre>
 *
 * An action's attributes are those of {@link ActionAttributes#NAMES}. A nested list is a menu
 * whose text is the action of its actionref. Every list, nested or not, can be had by its id.
 */
public class ActionParser {
	private final Map<String, ActionAttributes> attributeMap = new HashMap<String, ActionAttributes>();

	private final Map<String, List<String>> actionSetMap = new HashMap<String, List<String>>();

	private final Map<String, ActionList> actionListMap = new HashMap<String, ActionList>();

	public static ActionParser getActionParser(URL actionDefinitionFile) {
		ActionParser parser = new ActionParser();
		// Any failure in opening the stream, building the DOM or parsing is rethrown as
		// IllegalArgumentException naming the URL, and the stream is closed either way.
		try (InputStream in = actionDefinitionFile.openStream()) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getDocumentElement();
			parser.parse(root);
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't read actions file " + actionDefinitionFile, e);
		}
		return parser;
	}

	private void parse(Element root) {
		// Child elements with any other tag are skipped.
		for (Element child : children(root)) {
			if (child.getTagName().equals("action-set")) {
				List<String> ids = new ArrayList<String>();
				// Every child element of a set counts as an action, whatever its tag. An action
				// with no id attribute is stored under a null key, and a repeated id replaces the
				// earlier attributes.
				for (Element action : children(child)) {
					ActionAttributes attributes = new ActionAttributes();
					// Only attributes present on the element are copied, so absent ones stay null
					// rather than the empty string that getAttribute returns for them.
					for (int i = 0; i < ActionAttributes.NAMES.length; i++) {
						if (action.hasAttribute(ActionAttributes.NAMES[i])) {
							attributes.setValue(i, action.getAttribute(ActionAttributes.NAMES[i]));
						}
					}
					String id = attributes.getValue(ActionAttributes.ID);
					attributeMap.put(id, attributes);
					ids.add(id);
				}
				// A set with no id attribute is stored under the empty string.
				actionSetMap.put(child.getAttribute("id"), ids);
			} else if (child.getTagName().equals("action-list")) {
				parseList(child);
			}
		}
	}

	private ActionList parseList(Element element) {
		String id = element.getAttribute("id");
		// Without actionref, the list's own id names the action for its menu text; for example, an
		// action-list with id "menubar" uses "menubar".
		String actionRef = element.hasAttribute("actionref") ? element.getAttribute("actionref") : id;
		ActionList list = new ActionList(id, actionRef);
		addEntries(list, element, null);
		// Nested lists are registered here too, after their entries, so every list can be found by
		// id; a later list with the same id replaces the earlier one.
		actionListMap.put(id, list);
		return list;
	}

	private void addEntries(ActionList list, Element element, String group) {
		for (Element child : children(element)) {
			String tag = child.getTagName();
			if (tag.equals("action")) {
				String idref = child.getAttribute("idref");
				list.add(idref);
				// Actions placed directly in the list get no group; inside a group element each
				// idref is tagged with that group's id, and a group nested in a group passes down
				// its own id.
				if (group != null) {
					list.setGroup(idref, group);
				}
			} else if (tag.equals("separator")) {
				// A null entry marks the separator's position in the list.
				list.add(null);
			} else if (tag.equals("group")) {
				addEntries(list, child, child.getAttribute("id"));
			} else if (tag.equals("action-list")) {
				list.add(parseList(child));
			}
		}
	}

	/**
	 * Keeps only element nodes, dropping the text and comment nodes that getChildNodes also
	 * returns, so the cast to Element holds.
	 */
	private static List<Element> children(Element element) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

	/**
	 * The getters return the parser's own maps, typed as raw Map.
	 */
	public Map getAttributeMap() {
		return attributeMap;
	}

	public Map getActionSetMap() {
		return actionSetMap;
	}

	public Map getActionListMap() {
		return actionListMap;
	}
}
