package com.lansatra.mc.memleak.ui;

import java.util.logging.Logger;

import org.eclipse.jface.preference.PreferenceStore;

/**
 * The tool's plug-in: its preferences and its logger. The hosting console kept the preferences
 * in its own store; here they live in memory for the run, with the defaults below.
 */
public class MemleakPlugin {

	private static final Logger LOGGER = Logger.getLogger("com.lansatra.mc.memleak");

	private static PreferenceStore prefs;

	/**
	 * The preference store, with a default for every key the tool reads.
	 */
	public static synchronized PreferenceStore getPrefs() {
		if (prefs == null) {
			prefs = new PreferenceStore();
			// Trend table: seconds between polls, and the fraction of the heap a type must hold
			// to be listed (the client library's own default cutoff).
			prefs.setDefault("TrendRefreshInterval", 10);
			prefs.setDefault("TrendHeapUsageCutoff", 0.001);
			// Graphs
			prefs.setDefault("GraphExpandNumNodes", 10);
			prefs.setDefault("GraphAnimateLayout", true);
			prefs.setDefault("GraphCenterAtExpand", true);
			prefs.setDefault("GraphShowPackageName", false);
		}
		return prefs;
	}

	public static Logger getLogger() {
		return LOGGER;
	}
}
