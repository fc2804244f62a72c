package com.lansatra.memleak.value;

import com.lansatra.memleak.IObjectInfo;
import com.lansatra.memleak.IValue;

/** Implementation of <code>IValue</code> for primitive values, held as their wrapper objects.
 */
public class PrimitiveValue implements IValue {

	private final Object value;

	/** Construct a primitive value.
	 * @param value a wrapped primitive value.
	 */
	public PrimitiveValue(Object value) {
		this.value = value;
	}

	/** @see com.lansatra.memleak.IValue#isPrimitive() */
	final public boolean isPrimitive() {
		return true;
	}

	/** @see com.lansatra.memleak.IValue#getPrimitiveValue() */
	public Object getPrimitiveValue() {
		return value;
	}

	/** @see com.lansatra.memleak.IValue#getReference() */
	final public IObjectInfo getReference() {
		return null;
	}

	public boolean isAssignableTo(Class<?> type) {
		return type.isInstance(value);
	}

	/** @see com.lansatra.memleak.IValue#get(java.lang.Class) */
	public <T> T get(Class<T> type) {
		return type.isInstance(value) ? type.cast(value) : null;
	}

	/** @see java.lang.Object#toString() */
	public String toString() {
		return String.valueOf(value);
	}
}
