package com.lansatra.memleak.value;

import com.lansatra.memleak.IArrayInfo;
import com.lansatra.memleak.IArraySizeInfo;
import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.IObjectInfo;
import com.lansatra.memleak.util.IClassInfoHolder;
import com.lansatra.memleak.util.IObjectInfoHolder;

/**
 * Implementation that relates information about an array's size.
 */
public class ArraySizeInfo implements IArraySizeInfo, IObjectInfoHolder, IClassInfoHolder {

    private final IArrayInfo arrayInfo;

    private final long size;

    /**
     * Constructor.
     * @param arrayInfo the array's information.
     * @param size the array's size.
     */
    public ArraySizeInfo(IArrayInfo arrayInfo, long size) {
        this.arrayInfo = arrayInfo;
        this.size = size;
    }

    /**
     * {@inheritDoc}
     */
    public IArrayInfo getArrayInfo() {
        return arrayInfo;
    }

    /**
     * {@inheritDoc}
     */
    public long getSize() {
        return size;
    }

    /**
     * {@inheritDoc}
     */
    public int compareTo(IArraySizeInfo as) {
        long s1 = getSize();
        long s2 = as.getSize();
        // We sort to get biggest first.
        return s1 > s2 ? -1 : s1 == s2 ? 0 : 1;
    }

    /**
     * {@inheritDoc}
     */
    public IObjectInfo getObjectInfo() {
        // The array itself is the object this holder refers to.
        return arrayInfo;
    }

    /**
     * {@inheritDoc}
     */
    public IClassInfo getClassInfo() {
        return arrayInfo.getClassInfo();
    }

}
