package com.lansatra.memleak;

/**
 * This can be seen as one row in a cross-reference table.
 */
public interface IPointToTypeInfo {
    /**
     * One referred type and, for each referrer type, how many of its instances point to it.
     */
    IPointToTypeInfo[] EMPTY_ARRAY = new IPointToTypeInfo[0];

    int[] getNumInstances();

    /**
     * index is the same position as in getReferrers.
     */
    int getNumInstancesFor(int index);

    IClassInfo getReferredType();

    IClassInfo[] getReferrers();

    IClassInfo getReferrer(int index);

    /**
     * @return The number of instances in the cross-reference table
     */
    int getTotalNumberOfReferredInstances();

    /**
     * @return The number of instances of the referred type
     */
    int getNoofInstancesOfReferredType();

}
