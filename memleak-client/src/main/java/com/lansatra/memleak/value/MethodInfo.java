package com.lansatra.memleak.value;

import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.IMethodInfo;
import com.lansatra.memleak.util.IClassInfoHolder;

/** Default implementation of {@link IMethodInfo}.
 * <p><b>NOTE:</b> Code loaded by the memleak packet must take care not to 
 * use any jdk dependent class.
 * 
 */
public class MethodInfo implements IMethodInfo, IClassInfoHolder {

	private final IClassInfo declaringClassInfo;
	private final String name;
	private final String descriptor;
	private final int modifiers;

	/** Construct an IMethodInfo object.
	 * @param declaringClassInfo the method's class.
	 * @param name the method's name.
	 * @param descriptor a method descriptor.
	 * @param modifiers the method's modifiers.
	 */
	public MethodInfo(IClassInfo declaringClassInfo, String name, String descriptor, int modifiers) {
		this.declaringClassInfo = declaringClassInfo;
		this.name = name;
		this.descriptor = descriptor;
		this.modifiers = modifiers;
	}

	/** @see com.lansatra.memleak.IMethodInfo#getDeclaringClassInfo() */
	public IClassInfo getDeclaringClassInfo() {
		return declaringClassInfo;
	}

	/** @see com.lansatra.memleak.IMethodInfo#getName() */
	public String getName() {
		return name;
	}

	/** @see com.lansatra.memleak.IMethodInfo#getDescriptor() */
	public String getDescriptor() {
		return descriptor;
	}

	/** @see com.lansatra.memleak.IMethodInfo#getModifiers() */
	public int getModifiers() {
		return modifiers;
	}

	/** @see java.lang.Object#equals(Object) */
	public boolean equals(Object that) {
		if(this == that) {
			return true;
		}
		if(that instanceof IMethodInfo) {
			IMethodInfo other = (IMethodInfo)that;
			// Any IMethodInfo implementation can compare equal, provided class, name, descriptor
			// and modifiers all match. None of these may be null here.
			if(declaringClassInfo.equals(other.getDeclaringClassInfo())
				&& name.equals(other.getName())
				&& descriptor.equals(other.getDescriptor())
				&& modifiers == other.getModifiers()) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/** @see java.lang.Object#hashCode() */
	public int hashCode() {
		// Modifiers are left out of the hash. Objects that are equal still get equal hashes,
		// because equals also requires the same class, name and descriptor.
		return declaringClassInfo.hashCode() + name.hashCode() + descriptor.hashCode();
	}

	/** @see java.lang.Object#toString() */
	public String toString() {
		// Class name, then '.', name and descriptor directly, e.g. "java/lang/Object.hashCode()I".
		return declaringClassInfo.getName() + "." + name + descriptor;
	}
	

	public IClassInfo getClassInfo() {
		return declaringClassInfo;
	}

}
