package com.lansatra.memleak.value;

import com.lansatra.memleak.IFieldInfo;
import com.lansatra.memleak.IFieldValue;

/** Implementation of <code>IFieldValue</code> for primitive values.
 * <p><b>NOTE:</b> Code loaded by the memleak packet must take care not to 
 * use any jdk dependent class.
 * 
 */
public class PrimitiveFieldValue extends PrimitiveValue implements IFieldValue {

	private final IFieldInfo info;

	/** Construct a primitive field value.
	 * @param info the field info.
	 * @param value a wrapped primitive value.
	 */
	public PrimitiveFieldValue(IFieldInfo info, Object value) {
		// The wrapped value is handled by PrimitiveValue, and this class adds only the field info.
		super(value);
		this.info = info;
	}

	/** @see com.lansatra.memleak.IFieldValue#getFieldInfo() */
	public IFieldInfo getFieldInfo() {
		return info;
	}

	/** @see com.lansatra.memleak.IFieldValue#getName() */
	public String getName() {
		// Needs non-null field info; otherwise NullPointerException.
		return info.getName();
	}

	/** @see java.lang.Object#toString() */
	public String toString() {
		return "PrimitiveFieldValue[info=" + info + ", value=" + super.toString() + ']';
	}
}
