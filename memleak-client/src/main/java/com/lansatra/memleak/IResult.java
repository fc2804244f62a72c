/*
 * Possibly pending value; Policy reads its done state and change time.
 */
package com.lansatra.memleak;

import com.lansatra.memleak.spi.SpiException;

public interface IResult<V> {
    boolean isDone();

    boolean isDone(Object token);

    long getChangeTime();

    V get() throws GarbageCollectedException, SpiException;
}
