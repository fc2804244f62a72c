package com.lansatra.memleak.swingutils.xmlactions.keys;

import java.util.ArrayList;
import java.util.List;

import javax.swing.KeyStroke;

/**
 * Key strokes to and from text: strokes in KeyStroke.getKeyStroke form, separated by commas, as in
 * {@code "ctrl R, F5"}.
 */
public class KeyUtilities {

	/** @return the strokes, or null when a part can't be parsed. */
	public static KeyStroke[] stringToKeys(String text) {
		List<KeyStroke> keys = new ArrayList<KeyStroke>();
		for (String part : text.split(",")) {
			KeyStroke key = KeyStroke.getKeyStroke(part.trim());
			if (key == null) {
				return null;
			}
			keys.add(key);
		}
		return keys.isEmpty() ? null : keys.toArray(new KeyStroke[keys.size()]);
	}

	public static String keysToString(KeyStroke[] keys) {
		StringBuilder sb = new StringBuilder();
		for (KeyStroke key : keys) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(key);
		}
		return sb.toString();
	}
}
