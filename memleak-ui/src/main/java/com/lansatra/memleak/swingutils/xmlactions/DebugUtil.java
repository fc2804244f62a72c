package com.lansatra.memleak.swingutils.xmlactions;

import com.lansatra.mc.memleak.ui.MemleakPlugin;

import java.util.logging.Level;

/**
 * Debug output of the action framework, logged at FINE.
 */
public class DebugUtil {
	/** pattern is a java.text.MessageFormat pattern with {0}, {1}... for args. */
	public static void debug(String pattern, Object... args) {
		MemleakPlugin.getLogger().log(Level.FINE, pattern, args);
	}
}
