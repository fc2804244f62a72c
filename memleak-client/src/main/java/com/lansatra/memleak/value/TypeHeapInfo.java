package com.lansatra.memleak.value;

import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.ITypeHeapInfo;
import com.lansatra.memleak.ITypeInfo;
import com.lansatra.memleak.util.IClassInfoHolder;

/** Default implementation of {@link ITypeHeapInfo}
 * with <code>IClassInfo</code> as the named type.
 * <p><b>NOTE:</b> Code loaded by the memleak packet must take care not to 
 * use any jdk dependent class.
 * 
 */
public class TypeHeapInfo extends HeapInfo implements ITypeHeapInfo<IClassInfo>, IClassInfoHolder, ITypeInfo {

	private final IClassInfo classInfo;

	/**
	 * All heap figures go to HeapInfo, while identity comes from classInfo alone.
	 */
	public TypeHeapInfo(IClassInfo classInfo,
						int numInstances,
						long size,
						float growthRate,
						long creationMillis) {
		super(numInstances, size, growthRate, creationMillis);
		this.classInfo = classInfo;
	}

	/** @see com.lansatra.memleak.ITypeHeapInfo#getType() */
	public IClassInfo getType() {
		return classInfo;
	}

	public IClassInfo getClassInfo() {
		return classInfo;
	}

	/** @see com.lansatra.memleak.ITypeInfo#getTypeName() */
	public String getTypeName() {
		return classInfo.getName();
	}

	/** @see com.lansatra.memleak.ITypeInfo#isArray() */
	public boolean isArray() {
		return classInfo.isArrayClass();
	}

	/** @see java.lang.Object#toString() */
	public String toString() {
		return "TypeHeapInfo[className=" + classInfo + ", " + super.toString() + ']';
	}

	/** @see java.lang.Object#hashCode() */
	public int hashCode() {
		// Only the class counts, so two histogram entries for the same class are equal whatever
		// their counts or sizes.
		return classInfo.hashCode();
	}

	/** @see java.lang.Object#equals(Object) */
	public boolean equals(Object other) {
		if(this == other || (other instanceof TypeHeapInfo
						&& equals((TypeHeapInfo)other))) {
			return true;
		} else {
			return false;
		}
	}

	/** Utility for subclasses.
	 * @param other the object being compared to.
	 * @return true if the class info's are equal.
	 */
	protected boolean equals(TypeHeapInfo other) {
		// classInfo must not be null.
		return classInfo.equals(other.classInfo);
	}

}
