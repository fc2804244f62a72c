package com.lansatra.memleak;

/**
 * An object on the heap that is an array; class names of arrays start with PREFIX_CHAR.
 */
public interface IArrayInfo extends IObjectInfo {
    char PREFIX_CHAR = '[';
    String PREFIX_STRING = "[";

    int getLength();

    /**
     * @return up to <tt>maxNum</tt> elements, starting from element index <tt>start</tt>
     * @throws IndexOutOfBoundsException if <tt>start</tt> is out of range
     */
    IValue[] getElements(Policy policy, int start, int maxNum) throws GarbageCollectedException, IndexOutOfBoundsException;
}
