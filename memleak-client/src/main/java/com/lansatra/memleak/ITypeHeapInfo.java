/*
 * Heap statistics for a single named type, which getType returns.
 */
package com.lansatra.memleak;

public interface ITypeHeapInfo<T extends INamedType> extends IHeapInfo {
    ITypeHeapInfo<? extends INamedType>[] EMPTY_ARRAY = (ITypeHeapInfo<? extends INamedType>[]) new ITypeHeapInfo[0];

    T getType();
}
