package com.lansatra.memleak;

/**
 * Counts and sizes at one sample time, shared by whole-heap and per-type data.
 */
public interface IHeapInfo {
    IHeapInfo[] EMPTY_ARRAY = new IHeapInfo[0];

    /**
     * Get the growth rate
     * @return A positive value if objects have grown, a negative value if objects have been collected and 0 if objects are unchanged
     */
    float getGrowthRate();

    /**
     * The number of instances
     */
    int getNumberOfInstances();

    /**
     * @return The total size of all instances within this type
     */
    long getSizeOfInstances();

    /**
     * @return the sample time
     */
    long getTime();
}
