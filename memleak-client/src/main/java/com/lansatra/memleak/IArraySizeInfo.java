/*
 * Pairs an array with its size, as getLargestArrays returns; comparable.
 */
package com.lansatra.memleak;

public interface IArraySizeInfo extends Comparable<IArraySizeInfo> {
    IArraySizeInfo[] EMPTY_ARRAY = new IArraySizeInfo[0];

    IArrayInfo getArrayInfo();

    long getSize();
}
