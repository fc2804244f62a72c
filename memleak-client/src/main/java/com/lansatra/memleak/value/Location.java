package com.lansatra.memleak.value;

import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.ILocation;
import com.lansatra.memleak.IMethodInfo;
import com.lansatra.memleak.util.IClassInfoHolder;

/** Default implementation of {@link ILocation}.
 * <p><b>NOTE:</b> Code loaded by the memleak packet must take care not to 
 * use any jdk dependent class.
 * 
 */
public class Location implements ILocation, IClassInfoHolder {

	private final IMethodInfo methodInfo;
	private final int line;

	/** Construct an ILocation object.
	 * @param methodInfo the method this location is in.
	 * @param line the line number.
	 */
	public Location(IMethodInfo methodInfo, int line) {
		this.methodInfo = methodInfo;
		this.line = line;
	}

	public IMethodInfo getMethodInfo() {
		return methodInfo;
	}

	public IClassInfo getClassInfo() {
		return methodInfo.getDeclaringClassInfo();
	}

	public int getLine() {
		return line;
	}

	public boolean isNative() {
		// -2 marks a native frame
		if(line == -2) {
			return true;
		}
		return false;
	}

	/** @see java.lang.Object#toString() */
	public String toString() {
		// Produces the form method(SourceFile:line), e.g. "a/B.run()V(B.java:42)".
		return methodInfo.toString() + '(' + methodInfo.getDeclaringClassInfo().getSourceFileName() + ':' + line
			+ ')';
	}

	/** @see java.lang.Object#equals(Object) */
	public boolean equals(Object that) {
		if(this == that) {
			return true;
		}
		if(that instanceof ILocation) {
			ILocation other = (ILocation)that;
			// Equal to any ILocation with an equal method and the same line, whatever its class.
			if(methodInfo.equals(other.getMethodInfo()) && line == other.getLine()) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/** @see java.lang.Object#hashCode() */
	public int hashCode() {
		// For a method hash of 10 and line 7 this gives 10 * 31 + 7 = 317.
		return methodInfo.hashCode() * 31 + line;
	}

}
