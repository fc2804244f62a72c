package com.lansatra.memleak.value;

import com.lansatra.memleak.IHeapInfo;

/**
 * Implementation holding metadata about a heap object.
 */
public abstract class HeapInfo implements IHeapInfo {

    /**
     * The number of instances.
     */
    protected int numInstances;

    /**
     * The size of all the instances.
     */
    protected long size;

    /**
     * The growth rate.
     */
    protected float growthRate;

    /**
     * The creation time in milliseconds (since 1970).
     */
    private final long creationMillis;

    /**
     * Constructor for setting all values on construction.
     * @param numInstances the number of instances.
     * @param size the size of all the instances.
     * @param growthRate the growth rate.
     * @param creationMillis the creation time in milliseconds (since 1970).
     */
    protected HeapInfo(int numInstances, long size, float growthRate, long creationMillis) {
        // The creation time is set first because it is final; the mutable counts follow.
        this(creationMillis);
        this.numInstances = numInstances;
        this.size = size;
        this.growthRate = growthRate;
    }

    /**
     * Constructor for setting creation time. Sub-classes should then set instances, size and growth rate.
     * @param creationMillis the creation time in milliseconds (since 1970).
     */
    public HeapInfo(long creationMillis) {
        this.creationMillis = creationMillis;
    }

    /**
     * {@inheritDoc}
     */
    public float getGrowthRate() {
        return growthRate;
    }

    /**
     * {@inheritDoc}
     */
    public int getNumberOfInstances() {
        return numInstances;
    }

    /**
     * {@inheritDoc}
     */
    public long getSizeOfInstances() {
        return size;
    }

    /**
     * {@inheritDoc}
     */
    public long getTime() {
        return creationMillis;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "HeapInfo[numInstances=" + numInstances + ", size=" + size + ", growthRate=" + growthRate + "]";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract int hashCode();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        // Only the same object or another HeapInfo with matching counts, size and growth rate is
        // equal; HeapHistogram overrides this with identity.
        if (this == obj || (obj instanceof HeapInfo && equals((HeapInfo) obj))) {
            return true;
        }
        return false;
    }

    /**
     * Overloaded equals method, comparing instance count, size and growth rate of two heap infos.
     * @param that the other instance.
     * @return <code>true</code> if equals.
     */
    protected boolean equals(HeapInfo that) {
        // The float comparison uses ==, so a NaN growth rate makes two otherwise equal infos
        // unequal.
        if ((this.numInstances == that.numInstances) && (this.size == that.size)
                && (this.growthRate == that.growthRate)) {
            return true;
        }
        return false;
    }

}
