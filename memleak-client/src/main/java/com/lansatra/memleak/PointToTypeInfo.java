package com.lansatra.memleak;

/**
 * This class is in part a data-structure containing information about what types that
 * point to another type. In this case one or more instances of other types 
 * point to the type that this information object represents. The structure is as follows: <BR>
 * 'referredType': The type that the referrers point to. <BR>
 * 'referredTypeInstances': The number of instances of the type that we are investigating, 
 * which may be pointed to by several referring types, ie. java.lang.String. <BR> 
 * 'instances': How many instances of each referring type point to the referred type. <BR>
 * 'totalNumberOfReferredInstances': Note that this number may be larger than the referredTypeInstances number.
 * <BR> 
 * 'referrers': The names of the types that point to the referredType.
 */
public class PointToTypeInfo {
	/**
	 * Constructor.
	 * @param referredType The name of the type that was pointed at from the referrers.
	 * @param refInstances The number of total instances of the referred type.
	 * @param instances The number of instances of each referring type 
	 * which point to the referred type.
	 * @param referrers The list of names of
	 * 	those types that was found to contain references to the referred type.
	 * @param totalRef The sum of all instances that may be used to point to this referred type.
	 */
	public PointToTypeInfo(String referredType, int refInstances, int[] instances, String[] referrers, int totalRef) {
		this.referredType = referredType;
		this.referredTypeInstances = refInstances;
		// The arrays are stored as given and returned by the getters, so changes made through them
		// are seen by every holder. instances[i] is the count for referrers[i].
		this.instances = instances;
		this.referrers = referrers;
		this.totalNumberOfReferredInstances = totalRef;
	}

	public int[] getInstances() {
		return instances;
	}

	public int getInstances(int i) {
		return instances[i];
	}

	public String getReferredType() {
		return referredType;
	}

	public String[] getReferrers() {
		return referrers;
	}

	public String getReferrer(int i) {
		return referrers[i];
	}
	
	public int getTotalNumberOfReferredInstances() {
		return totalNumberOfReferredInstances;
	}

	public int getNoofInstancesOfReferredType() {
		return referredTypeInstances;
	}
	
	/**
	 * Only the referrer names are printed, each followed by a space.
	 */
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("PointToTypeInfo[for="+referredType+", referrers=");
		for (int i = 0;i < referrers.length;i++){
			buf.append(referrers[i]);
			buf.append(' ');
		}
		buf.append(']');
		return buf.toString();
	}
	

	private String referredType;
	private int referredTypeInstances;
	private int[] instances;
	private String[] referrers;
	private int totalNumberOfReferredInstances;	
}
