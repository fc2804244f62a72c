/*
 * Represents an array object in the inspected heap: it has no fields, its length can be raised
 * once through overrideDefault, and getElements fetches the whole array through
 * classInfo.memleak.getArrayData, caches it and returns slices of it.
 */
package com.lansatra.memleak.value;

import com.lansatra.memleak.ConnectionClosedException;
import com.lansatra.memleak.FatalException;
import com.lansatra.memleak.GarbageCollectedException;
import com.lansatra.memleak.IArrayInfo;
import com.lansatra.memleak.IFieldValue;
import com.lansatra.memleak.IObjectInfo;
import com.lansatra.memleak.IResult;
import com.lansatra.memleak.IValue;
import com.lansatra.memleak.NoMatchingFieldException;
import com.lansatra.memleak.Policy;
import com.lansatra.memleak.spi.SpiException;
import com.lansatra.memleak.util.IModifyOnce;
import com.lansatra.memleak.util.ValueProperty;

/**
 * SPI implementation of the array data.
 */
public class ArrayInfo extends AbstractObjectInfo implements IArrayInfo, IModifyOnce {

    /**
     * The length of the array.
     */
    private int length;

    /**
     * Built on the first getElements call and holds the elements from index 0 to length, so every
     * range request is cut from this one fetch.
     */
    private TimeCache<IValue[]> elementsCache;

    /**
     * Constructor. Note that the length will be -1.
     * @param objectID the object ID of this array.
     * @param classInfo the class information of this array.
     */
    public ArrayInfo(int objectID, ClassInfo classInfo) {
        // A length of -1 stands for unknown until overrideDefault replaces it.
        this(objectID, classInfo, -1);
    }

    /**
     * Constructor.
     * @param objectID the object ID of this array.
     * @param classInfo the class information of this array.
     * @param length the length of the array.
     */
    public ArrayInfo(int objectID, ClassInfo classInfo, int length) {
        super(objectID, classInfo);
        this.length = length;
    }

    /**
     * {@inheritDoc}
     */
    public int getLength() {
        return length;
    }

    /**
     * {@inheritDoc}
     */
    public boolean overrideDefault(ValueProperty vp, Object value) throws ClassCastException {
        // Only ARRAY_LENGTH is handled, and only when isAcceptable allows replacing the current
        // length with the new value; a value that is not an Integer throws ClassCastException.
        if (vp == ValueProperty.ARRAY_LENGTH && ValueProperty.ARRAY_LENGTH.isAcceptable(length, value)) {
            length = ((Integer) value).intValue();
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public IFieldValue[] getFieldValues(Policy policy) {
        // With no field values, the inherited getFieldValue finds no match and throws
        // NoMatchingFieldException.
        return IFieldValue.EMPTY_ARRAY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T getField(String fieldName, Class<T> type, Policy policy) throws NoMatchingFieldException {
        throw new NoMatchingFieldException("Arrays have no fields.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IObjectInfo getFieldReference(String fieldName, Policy policy) throws NoMatchingFieldException {
        throw new NoMatchingFieldException("Arrays have no fields.");
    }

    /**
     * {@inheritDoc}
     */
    public IValue[] getElements(Policy policy, final int from, final int len)
            throws GarbageCollectedException, IndexOutOfBoundsException {
        if (elementsCache == null) {
            elementsCache = new TimeCache<IValue[]>() {

                @Override
                protected IResult<IValue[]> createResult() {
                    // Uses the length held when the cache builds its result.
                    return classInfo.memleak.getArrayData(ArrayInfo.this, 0, length);
                }
            };
        }
        try {
            IValue[] allElements = elementsCache.get(policy);
            // A full-range request returns the cached array itself, so callers share it; any other
            // range is copied, e.g. from=2, len=3 copies elements 2 to 4 into a new array of 3,
            // and arraycopy throws IndexOutOfBoundsException if from+len passes the fetched
            // length.
            if (allElements == null || (from == 0 && len == this.length)) {
                return allElements;
            } else {
                IValue[] subArray = new IValue[len];
                System.arraycopy(allElements, from, subArray, 0, len);
                return subArray;
            }
        } catch (GarbageCollectedException e) {
            // Marks this array discarded before rethrowing, so isDiscarded reports the collection.
            markDiscarded();
            throw e;
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException(e);
        } catch (ConnectionClosedException e) {
            throw new FatalException(e);
        } catch (SpiException e) {
            throw new RuntimeException(e);
        }
    }
}
