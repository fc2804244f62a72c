package com.lansatra.memleak.swingutils.xmlactions.xml;

/**
 * The attributes of one action of the actions file, by index (see the constants; ActionManager
 * reads them by these indexes).
 */
public class ActionAttributes {
	public static final int ACCEL = 0;
	public static final int DESC = 1;
	public static final int ID = 2;
	public static final int MNEMONIC = 3;
	public static final int NAME = 4;
	public static final int ICON = 5;
	public static final int SMALL_ICON = 6;
	public static final int LARGE_ICON = 7;
	public static final int TYPE = 8;
	public static final int KEYSTROKE = 9;
	public static final int ALWAYS_ENABLED = 10;
	public static final int DISPLAYS_WINDOW = 11;

	/** The XML attribute names, at the indexes above. */
	public static final String[] NAMES = { "accel", "desc", "id", "mnemonic", "name", "icon",
			"smicon", "lgicon", "type", "keystroke", "always-enabled", "displays-window" };

	private final String[] values = new String[NAMES.length];

	public void setValue(int index, String value) {
		values[index] = value;
	}

	/** The value, or null when the action does not give it. */
	public String getValue(int index) {
		return values[index];
	}
}
