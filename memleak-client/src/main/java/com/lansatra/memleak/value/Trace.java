package com.lansatra.memleak.value;

import com.lansatra.memleak.ILocation;
import com.lansatra.memleak.ITrace;

/** Default implementation of {@link ITrace}.
 * <p><b>NOTE:</b> Code loaded by the memleak packet must take care not to 
 * use any jdk dependent class.
 * 
 */
public class Trace implements ITrace {

	private final int count;
	private final ILocation[] stack;

	/** Construct an ITrace object.
	 * @param count the count.
	 * @param stack an array of locations making up the stack.
	 */
	public Trace(int count, ILocation[] stack) {
		// stack is kept as given, not copied. It must not be null for toString.
		this.count = count;
		this.stack = stack;
	}

	/** @see com.lansatra.memleak.ITrace#getCount() */
	public int getCount() {
		return count;
	}

	/** @see com.lansatra.memleak.ITrace#getStack() */
	public ILocation[] getStack() {
		return stack;
	}

	/** @see java.lang.Object#toString() */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Gives one header line, then one indented "at" line per frame, e.g. "   at
		// a/B.run()V(B.java:42)".
		sb.append("Allocation trace: (occured " + count + " times)\n");
		for(ILocation location : stack) {
			sb.append("   at " + location + "\n");
		}
		return sb.toString();
	}

}
