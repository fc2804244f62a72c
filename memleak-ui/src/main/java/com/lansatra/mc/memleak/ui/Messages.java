/*
 * Holds the tool's texts as static String fields, which NLS.initializeMessages fills from the
 * bundle when the class is first used; each field takes the entry whose key is its own name.
 */
package com.lansatra.mc.memleak.ui;

import org.eclipse.osgi.util.NLS;

/**
 * The tool's texts, read from messages.properties beside this class.
 */
public class Messages extends NLS {
	/**
	 * A dotted base name without the .properties suffix, found on the class path.
	 */
	private static final String BUNDLE_NAME = "com.lansatra.mc.memleak.ui.messages"; //$NON-NLS-1$

	public static String ELLIPSIS;

	public static String TrendAnalysis_TITLE;
	public static String TrendAnalysis_TYPE_FILTER_LABEL;
	public static String TrendAnalysis_HEAP_CUTOFF_MSG;
	public static String TrendAnalysis_COLUMN_TYPE;
	public static String TrendAnalysis_COLUMN_GROWTH;
	public static String TrendAnalysis_COLUMN_SIZE;
	public static String TrendAnalysis_COLUMN_PERCENT;
	public static String TrendAnalysis_COLUMN_INSTANCES;

	/**
	 * MemleakLauncher binds the host as {0} and the port as {1} into the window title.
	 */
	public static String App_TITLE;
	/**
	 * Title of the non-modal error dialog of MemleakAppContext.showMessage.
	 */
	public static String App_ERROR_TITLE;

	public static String TypeGraph_TITLE;
	public static String TypeGraph_EMPTY;
	public static String TypeGraph_INSPECTOR_EMPTY;
	public static String InstanceGraph_TITLE;
	public static String InstanceGraph_EMPTY;
	public static String InstanceGraph_INSPECTOR_EMPTY;
	public static String Graph_STATUS;
	public static String Graph_EXPORT_TITLE;
	public static String Inspector_TYPE_TITLE;
	public static String Inspector_ROOT_TYPE_TITLE;
	public static String Inspector_INSTANCE_TITLE;
	public static String Inspector_ARRAY_TITLE;
	public static String Inspector_COLUMN_INSTANCE;
	public static String Inspector_COLUMN_KEEP_ALIVE;
	public static String Inspector_COLUMN_NAME;
	public static String Inspector_COLUMN_VALUE;

	public static String AllocTraces_TITLE;
	public static String AllocTraces_TRACING;
	public static String AllocTraces_NOT_TRACING;
	public static String AllocTraces_STOP;
	public static String AllocTraces_COUNT;

	public static String LargestArrays_TITLE;
	public static String LargestArrays_HEADER;
	public static String LargestArrays_COLUMN_ARRAY;
	public static String LargestArrays_COLUMN_SIZE;
	public static String LargestArrays_COLUMN_LENGTH;

	static {
		// Must stay in a static block so the fields are set before any text is read; the fields
		// stay non-final so it can assign them.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
