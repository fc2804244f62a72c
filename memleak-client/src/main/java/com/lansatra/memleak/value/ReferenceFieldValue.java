package com.lansatra.memleak.value;

import com.lansatra.memleak.IFieldInfo;
import com.lansatra.memleak.IFieldValue;
import com.lansatra.memleak.IObjectInfo;

/** Implementation of <code>IFieldValue</code> for reference values.
 * <p><b>NOTE:</b> Code loaded by the memleak packet must take care not to 
 * use any jdk dependent class.
 * 
 */
public class ReferenceFieldValue extends ReferenceValue implements IFieldValue {

	private final IFieldInfo info;

	/** Construct a reference field value.
	 * @param info the field info.
	 * @param reference the field's reference value. May be null.
	 */
	public ReferenceFieldValue(IFieldInfo info, IObjectInfo reference) {
		// A null reference is allowed and stands for a null field.
		super(reference);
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
		// Wraps the superclass text, e.g. "ReferenceFieldValue[info=f,
		// value=Value[reference=null]]".
		return "ReferenceFieldValue[info=" + info + ", value=" + super.toString() + ']';
	}
}
