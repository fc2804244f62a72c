/*
 * Stand-in for the management console's type interface (the console can't be had here): a Java
 * type as the console's source editor takes it. Only the member the tool uses.
 */
package com.lansatra.mc.common;

public interface IMCType {
	/** The fully qualified name in source form, e.g. {@code java.util.Map.Entry}. */
	String getTypeName();
}
