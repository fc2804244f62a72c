/*
 * Stand-in for the management console's MethodToolkit (the console can't be had here). Only the
 * member the tool calls.
 */
package com.lansatra.mc.common.internal;

public class MethodToolkit {
	/**
	 * True for an array type, in descriptor form ({@code [I}, {@code [Ljava/lang/String;}) or in
	 * source form ({@code java.lang.String[]}).
	 */
	public static boolean isDescOrRefArray(String typeName) {
		return typeName.startsWith("[") || typeName.endsWith("[]");
	}
}
