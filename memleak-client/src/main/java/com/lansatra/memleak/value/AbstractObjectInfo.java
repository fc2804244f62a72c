package com.lansatra.memleak.value;

import com.lansatra.memleak.ConnectionClosedException;
import com.lansatra.memleak.FatalException;
import com.lansatra.memleak.GarbageCollectedException;
import com.lansatra.memleak.IAccessibleInfo;
import com.lansatra.memleak.IFieldValue;
import com.lansatra.memleak.IMemLeak;
import com.lansatra.memleak.IObjectInfo;
import com.lansatra.memleak.IResult;
import com.lansatra.memleak.LimitedNumber;
import com.lansatra.memleak.NoMatchingFieldException;
import com.lansatra.memleak.Policy;
import com.lansatra.memleak.spi.SpiException;
import com.lansatra.memleak.util.IClassInfoHolder;
import com.lansatra.memleak.util.LimitCache;

/**
 * Abstract objectinfo implementation, which looks up fields and calculates keep alive size.
 */
public abstract class AbstractObjectInfo implements IObjectInfo, IClassInfoHolder {

    /**
     * The object ID also serves as the hash code, so it must not change after construction.
     */
    protected final int objectID;

    protected final ClassInfo classInfo;

    /**
     * Set once and never cleared; it is guarded by this object's monitor together with valid.
     */
    private boolean discarded;

    private boolean valid;

    /**
     * Created lazily on the first keep-alive query. The null check is not synchronized, so
     * concurrent first calls may each build a cache.
     */
    private LimitCache<LimitedNumber> keepAliveCache;

    /**
     * Constructor. <code>objectID</code> must not be the bad object ID (-2) and <code>classInfo</code> must be
     * non-<code>null</code>, otherwise this method will throw an assertion error.
     * 
     * @param objectID the object ID of this object.
     * @param classInfo the class information of this object's class.
     */
    public AbstractObjectInfo(int objectID, ClassInfo classInfo) {
        assert (objectID != IMemLeak.OBJECT_ID_NULL);
        assert (classInfo != null);
        this.objectID = objectID;
        this.classInfo = classInfo;
        valid = true;
    }

    /**
     * {@inheritDoc}
     */
    public int getObjectId() {
        return objectID;
    }

    /**
     * {@inheritDoc}
     */
    public ClassInfo getClassInfo() {
        return classInfo;
    }

    /**
     * Marks this object as discarded.
     * 
     * @return <code>true</code> if this object wasn't marked before.
     */
    synchronized boolean markDiscarded() {
        // Only the first caller gets true, which lets a single caller act on the transition to
        // discarded.
        if (!discarded) {
            discarded = true;
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized boolean isDiscarded() {
        return discarded;
    }

    /**
     * Marks this object as invalid, meaning that it cannot be retrieved in it's well formed state from
     * JRockit.
     */
    synchronized void invalidate() {
        valid = false;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized boolean isValid() {
        return valid;
    }

    /**
     * {@inheritDoc}
     */
    public IFieldValue getFieldValue(String fieldName, Class<?> type, Policy policy) throws GarbageCollectedException,
            NoMatchingFieldException {
        // A null array means the values could not be produced under this policy. That yields null
        // here rather than NoMatchingFieldException.
        IFieldValue[] fieldValues = getFieldValues(policy);
        if (fieldValues == null) {
            return null;
        }
        IFieldValue synth = null;
        for (IFieldValue v : fieldValues) {
            // Both the name and the assignability must match, so a same-named field of an
            // unrelated type is skipped.
            if (fieldName.equals(v.getName()) && v.isAssignableTo(type)) {
                // This will not return a synthetic field (modifier SYNTHETIC) over a nonsynthetic field unless no
                // nonsynthetic exists.
                if ((v.getFieldInfo().getModifiers() & IAccessibleInfo.SYNTHETIC) == 0) {
                    return v;
                } else if (synth == null) {
                    // Only the first synthetic match is kept, as a fallback in case no
                    // non-synthetic match follows.
                    synth = v;
                }
            }
        }
        if (synth == null) {
            throw new NoMatchingFieldException("Field '" + fieldName + "' of type " + type.getSimpleName()
                    + " not found.");
        }
        return synth;
    }

    /**
     * {@inheritDoc}
     */
    public <T> T getField(String fieldName, Class<T> type, Policy policy) throws GarbageCollectedException,
            NoMatchingFieldException {
        final IFieldValue value = getFieldValue(fieldName, type, policy);
        return value != null ? value.get(type) : null;
    }

    /**
     * {@inheritDoc}
     */
    public IObjectInfo getFieldReference(String fieldName, Policy policy) throws GarbageCollectedException,
            NoMatchingFieldException {
        final IFieldValue value = getFieldValue(fieldName, IObjectInfo.class, policy);
        return value == null ? null : value.getReference();
    }

    /**
     * Results are cached per stopAt limit, and a cached limited result smaller than a new stopAt
     * is recomputed.
     */
    public LimitedNumber getKeepAliveSize(long stopAt, Policy policy) {
        if (keepAliveCache == null) {
            keepAliveCache = new LimitCache<LimitedNumber>() {

                @Override
                protected IResult<LimitedNumber> createResult(long limitItem) {
                    return classInfo.memleak.getKeepAliveSizeOf(AbstractObjectInfo.this, limitItem);
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                protected boolean isTooLimited(LimitedNumber value, long limitItem) {
                    // A limited value counted past 100 satisfies any stopAt up to 100, but not a
                    // query with stopAt 200.
                    if (value.isLimited() && (value.longValue() < limitItem)) {
                        return true;
                    }
                    return false;
                }
            };
        }
        try {
            return keepAliveCache.get(stopAt, policy);
        } catch (GarbageCollectedException e) {
            // A collected object retains nothing, so an exact zero is returned instead of
            // propagating the exception.
            markDiscarded();
            return LimitedNumber.EXACTLY_ZERO;
        } catch (IllegalArgumentException e) {
            // An argument rejected by the provider is treated as a broken internal state rather
            // than a caller error.
            throw new IllegalStateException(e);
        } catch (ConnectionClosedException e) {
            // A closed connection cannot be recovered from here, so it is escalated to a fatal
            // error.
            throw new FatalException(e);
        } catch (SpiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "ObjectInfo[id=" + objectID + ", type=" + classInfo + ']';
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Equal objects share an ID, so this is consistent with equals. Invalid objects still hash
        // by ID even though they compare unequal.
        return objectID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if ((obj instanceof AbstractObjectInfo) && equals((AbstractObjectInfo) obj)) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether or not this object is considered equal to the object specified as an argument.
     * 
     * @param other is the object to compare this with.
     * @return <code>true</code> if they are equal, otherwise <code>false</code>.
     */
    public boolean equals(AbstractObjectInfo other) {
        // An invalidated object only equals itself, so two invalid snapshots of one ID never
        // compare equal.
        if ((this == other) || (valid && other.valid && (objectID == other.objectID) && (classInfo.equals(other.classInfo)))) {
            return true;
        }
        return false;
    }
}
