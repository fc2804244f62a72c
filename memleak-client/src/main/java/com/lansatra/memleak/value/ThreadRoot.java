package com.lansatra.memleak.value;

import com.lansatra.memleak.IMethodInfo;
import com.lansatra.memleak.IThreadRoot;

/** Default implementation of {@link IThreadRoot}.
 * <p><b>NOTE:</b> Code loaded by the memleak packet must take care not to 
 * use any jdk dependent class.
 * 
 */
public class ThreadRoot implements IThreadRoot {

	private final String name;
	private final IMethodInfo methodInfo;

	/** Construct an IThreadRoot object.
	 * 
	 */
	public ThreadRoot(String name, IMethodInfo methodInfo) {
		// name must not be null, since equals and hashCode use it directly. methodInfo may be
		// null.
		this.name = name;
		this.methodInfo = methodInfo;
	}

	/** @see com.lansatra.memleak.IThreadRoot#getThreadName() */
	public String getThreadName() {
		return name;
	}

	/** @see com.lansatra.memleak.IThreadRoot#getMethodInfo() */
	public IMethodInfo getMethodInfo() {
		return methodInfo;
	}

	/** @see java.lang.Object#equals(Object) */
	public boolean equals(Object that) {
		if(this == that) {
			return true;
		}
		if(that instanceof IThreadRoot) {
			IThreadRoot other = (IThreadRoot)that;
			if(name.equals(other.getThreadName())
				&& (methodInfo == null ? other.getMethodInfo() == null : methodInfo.equals(other.getMethodInfo()))) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/** @see java.lang.Object#hashCode() */
	public int hashCode() {
		// A null method adds 0, which keeps the hash consistent with equals.
		return name.hashCode() + (methodInfo != null ? methodInfo.hashCode() : 0);
	}

	/** @see java.lang.Object#toString() */
	public String toString() {
		return "ThreadRoot[threadName=" + name + ", method=" + methodInfo + ']';
	}

}
