package com.lansatra.memleak.swingutils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Icons by class path resource name, loaded once.
 */
public class Icons {
	private static final Map<String, ImageIcon> CACHE = new HashMap<String, ImageIcon>();

	/**
	 * @return the icon, or null when the resource does not exist (the action then shows text only).
	 */
	public static synchronized ImageIcon icon(String path) {
		if (path == null || path.length() == 0) {
			return null;
		}
		if (!CACHE.containsKey(path)) {
			URL url = Icons.class.getResource(path.startsWith("/") ? path : "/" + path);
			CACHE.put(path, url != null ? new ImageIcon(url) : null);
		}
		return CACHE.get(path);
	}
}
