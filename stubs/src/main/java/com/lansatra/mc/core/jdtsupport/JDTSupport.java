/*
 * Stand-in for the management console's JDTSupport, which opened a type in the console's Java
 * source editor (the console can't be had here). This one only reports the type it was asked to
 * open, on standard output.
 */
package com.lansatra.mc.core.jdtsupport;

import com.lansatra.mc.common.IMCType;

public class JDTSupport {
	public static void openType(IMCType type) {
		System.out.println("Open type source: " + type.getTypeName());
	}
}
