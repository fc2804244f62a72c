/*
 * Stand-in for the management console's RefTypeMCType (the console can't be had here): a type
 * given by its reference type name. Only the members the tool calls.
 */
package com.lansatra.mc.common.internal;

import com.lansatra.mc.common.IMCType;

public class RefTypeMCType implements IMCType {
	private final String typeName;

	/** typeName as the heap names it: {@code java.util.HashMap$Entry} or {@code java/util/HashMap$Entry}. */
	public RefTypeMCType(String typeName) {
		this.typeName = typeName;
	}

	public String getTypeName() {
		return typeName.replace('/', '.').replace('$', '.');
	}
}
