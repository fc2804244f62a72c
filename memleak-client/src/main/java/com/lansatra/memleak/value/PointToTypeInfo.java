/*
 * Describes which types refer to one referred type, together with instance counts for the referrer
 * side and for the referred type. The arrays are stored and returned exactly as passed, without
 * copying, so the constructor's caller and every getter caller share the same array objects.
 */
package com.lansatra.memleak.value;

import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.IPointToTypeInfo;

/** Implementation of <code>IPointToTypeInfo</code>.
 * <p><b>NOTE:</b> Code loaded by the memleak packet must take care not to 
 * use any jdk dependent class.
 * 
 */
public class PointToTypeInfo implements IPointToTypeInfo {

	private final IClassInfo referredType;
	private final int referredTypeInstances;
	/**
	 * Read by position in getNumInstancesFor, and getReferrer reads referrers by the same kind of
	 * index; an index outside either array throws ArrayIndexOutOfBoundsException.
	 */
	private final int[] instances;
	private final IClassInfo[] referrers;
	private final int totalNumberOfReferredInstances;

	/**
	 * The constructor's parameter order differs from the field order: refInstances fills
	 * referredTypeInstances, and the last argument, totalRef, fills
	 * totalNumberOfReferredInstances.
	 */
	public PointToTypeInfo(IClassInfo referredType, int refInstances, int[] instances, IClassInfo[] referrers, int totalRef) {
		this.referredType = referredType;
		this.referredTypeInstances = refInstances;
		this.instances = instances;
		this.referrers = referrers;
		this.totalNumberOfReferredInstances = totalRef;
	}

	/** @see com.lansatra.memleak.IPointToTypeInfo#getNumInstances() */
	public int[] getNumInstances() {
		return instances;
	}

	/** @see com.lansatra.memleak.IPointToTypeInfo#getNumInstancesFor(int) */
	public int getNumInstancesFor(int i) {
		return instances[i];
	}

	/** @see com.lansatra.memleak.IPointToTypeInfo#getReferredType() */
	public IClassInfo getReferredType() {
		return referredType;
	}

	/** @see com.lansatra.memleak.IPointToTypeInfo#getReferrers() */
	public IClassInfo[] getReferrers() {
		return referrers;
	}

	/** @see com.lansatra.memleak.IPointToTypeInfo#getReferrer(int) */
	public IClassInfo getReferrer(int i) {
		return referrers[i];
	}

	/** @see com.lansatra.memleak.IPointToTypeInfo#getTotalNumberOfReferredInstances() */
	public int getTotalNumberOfReferredInstances() {
		return totalNumberOfReferredInstances;
	}

	public int getNoofInstancesOfReferredType() {
		return referredTypeInstances;
	}

	/** @see java.lang.Object#toString() */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("PointToTypeInfo[for=" + referredType + ", referrers=");
		// Each referrer is followed by a space, so referrers A and B print as "A B ]"; a null
		// referrers array throws NullPointerException here.
		for(IClassInfo referrer : referrers) {
			buf.append(referrer);
			buf.append(' ');
		}
		buf.append(']');
		return buf.toString();
	}

}
