package com.lansatra.memleak.value;

import com.lansatra.memleak.IArrayInfo;
import com.lansatra.memleak.IObjectInfo;
import com.lansatra.memleak.IValue;

/** Implementation of <code>IValue</code> for reference values.
 * <p><b>NOTE:</b> Code loaded by the memleak packet must take care not to 
 * use any jdk dependent class.
 * 
 */
public class ReferenceValue implements IValue {

	private final IObjectInfo reference;

	/** Construct a reference value.
	 * @param reference the backing reference this value represents. May be null.
	 */
	public ReferenceValue(IObjectInfo reference) {
		this.reference = reference;
	}

	/** @see com.lansatra.memleak.IValue#isPrimitive() */
	final public boolean isPrimitive() {
		return false;
	}

	/** @see com.lansatra.memleak.IValue#getPrimitiveValue() */
	public Object getPrimitiveValue() {
		return null;
	}

	/** @see com.lansatra.memleak.IValue#getReference() */
	final public IObjectInfo getReference() {
		return reference;
	}

	public boolean isAssignableTo(Class<?> type) {
		// A null reference counts as assignable exactly when type is IArrayInfo or one of its
		// supertypes.
		return reference != null ? type.isInstance(reference) : type.isAssignableFrom(IArrayInfo.class);
	}

	/** @see com.lansatra.memleak.IValue#get(java.lang.Class) */
	public <T> T get(Class<T> type) {
		// A null reference is an instance of nothing, so this returns null for every type.
		return type.isInstance(reference) ? (T)reference : null;
	}

	/** @see java.lang.Object#toString() */
	public String toString() {
		return "Value[reference=" + reference + ']';
	}
}
