package com.lansatra.memleak.value;

import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.IHeapHistogram;
import com.lansatra.memleak.INamedType;
import com.lansatra.memleak.ITypeHeapInfo;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of a heap histogram, consisting of heap information for all the types. The actual type information is
 * represented by the classes.
 */
public class HeapHistogram extends HeapInfo implements IHeapHistogram {

    /**
     * List of container for holding heap information for each type.
     */
    private final List<ITypeHeapInfo<IClassInfo>> heapInfos;

    /**
     * Collection of containers for holding grouped heap information.
     */
    private final Collection<ITypeHeapInfo<? extends INamedType>> groupedHeapInfos;

    /**
     * Constructor.
     * @param numInstances the number of instances.
     * @param size the size of all the instances.
     * @param growthRate the growth rate.
     * @param creationMillis the creation time in milliseconds (since 1970).
     * @param heapInfos list of container for holding heap information for each type.
     * @param groupedHeapInfos collection of containers for holding grouped information about the heap.
     */
    public HeapHistogram(int numInstances, long size, float growthRate, long creationMillis,
            List<ITypeHeapInfo<IClassInfo>> heapInfos, Collection<ITypeHeapInfo<? extends INamedType>> groupedHeapInfos) {
        super(numInstances, size, growthRate, creationMillis);
        // Both collections are kept without copying, so the caller's later changes show through.
        this.heapInfos = heapInfos;
        this.groupedHeapInfos = groupedHeapInfos;
    }

    /**
     * {@inheritDoc}
     */
    public Iterator<ITypeHeapInfo<IClassInfo>> iterator() {
        // Iterates in list order, over the same live list that getTypeHeapInfos returns.
        return heapInfos.iterator();
    }

    /**
     * {@inheritDoc}
     */
    public Collection<ITypeHeapInfo<IClassInfo>> getTypeHeapInfos() {
        return heapInfos;
    }

    /**
     * {@inheritDoc}
     */
    public Collection<ITypeHeapInfo<? extends INamedType>> getGroupedTypeHeapInfos() {
        return groupedHeapInfos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Identity hashing matches the identity equals below, which replaces HeapInfo's
        // value-based equality.
        return System.identityHashCode(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        // Two histograms are equal only if they are the same object, even when their counts, size
        // and growth rate agree.
        if (this == obj) {
            return true;
        }
        return false;
    }
}
