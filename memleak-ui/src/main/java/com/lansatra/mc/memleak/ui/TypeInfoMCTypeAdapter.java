package com.lansatra.mc.memleak.ui;

import com.lansatra.mc.common.IMCType;
import com.lansatra.memleak.ITypeInfo;

/**
 * Hands a type of the trend table or a graph to the console's source editor.
 */
public class TypeInfoMCTypeAdapter implements IMCType {
	private final ITypeInfo typeInfo;

	public TypeInfoMCTypeAdapter(ITypeInfo typeInfo) {
		this.typeInfo = typeInfo;
	}

	/**
	 * The heap's name ({@code java.util.HashMap$Entry}) in the source form the editor takes
	 * ({@code java.util.HashMap.Entry}).
	 */
	public String getTypeName() {
		return typeInfo.getTypeName().replace('/', '.').replace('$', '.');
	}
}
