package com.lansatra.memleak.value;

import com.lansatra.memleak.IResult;

/**
 * IResult implementation of an object which is already known.
 */
public class KnownResult<V> implements IResult<V> {

    private final V result;

    private final long creationTimeStamp;

    /**
     * Constructor for specifying the known result.
     * @param result the known result.
     */
    public KnownResult(V result) {
        this.result = result;
        // The change time is the construction time, since the value never changes.
        creationTimeStamp = System.currentTimeMillis();
    }

    /**
     * {@inheritDoc}
     */
    public long getChangeTime() {
        return creationTimeStamp;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDone() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDone(Object lastToken) {
        // Already complete, so no token can make it stale.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public V get() {
        return result;
    }
}
