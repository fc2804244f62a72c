package com.lansatra.memleak;

import java.util.Collection;

/**
 * A lightweight summary of all the live objects on the heap.
 */
public interface IHeapHistogram extends IHeapInfo, Iterable<ITypeHeapInfo<IClassInfo>> {
    /**
     * One entry per class id; classes loaded by different loaders appear separately.
     */
    Collection<ITypeHeapInfo<IClassInfo>> getTypeHeapInfos();

    /**
     * Get all ITypeHeapInfos, grouped by class name.
     * There need not be a 1:1 relationship between IClassRef and ITypeHeapInfo.
     *
     * @return a Collection of grouped ITypeHeapInfos.
     */
    Collection<? extends ITypeHeapInfo<?>> getGroupedTypeHeapInfos();
}
