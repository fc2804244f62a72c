package com.lansatra.memleak.value;

import com.lansatra.memleak.GarbageCollectedException;
import com.lansatra.memleak.IResult;
import com.lansatra.memleak.spi.SpiException;

/**
 * IResult implementation which throws an exception on calling <code>get</code>.
 */
public class ExceptionResult<V> implements IResult<V> {

	/**
	 * Only a GarbageCollectedException or an SpiException is ever stored, which is what makes the
	 * cast in get hold.
	 */
	private final Exception exception;

	private final long creationTimeStamp;

	/**
	 * Constructor. Note that it will have a <code>GarbageCollectedException</code>.
	 * @param e the exception indicating that the object is garbage collected.
	 */
	public ExceptionResult(GarbageCollectedException e) {
		this.exception = e;
		// Completion time equals creation time, since the outcome is already decided.
		creationTimeStamp = System.currentTimeMillis();
	}

	/**
	 * Constructor. Note that it will have an <code>SpiException</code>.
	 * @param e the SPI exception, e.g. indicating bad data.
	 */
	public ExceptionResult(SpiException e) {
		this.exception = e;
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
		// Always complete, so waiting callers never block on it.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDone(Object lastToken) {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public V get() throws GarbageCollectedException, SpiException {
		// Every call rethrows the same stored exception instance.
		if (exception instanceof SpiException) {
			throw (SpiException) exception;
		} else {
			throw (GarbageCollectedException) exception;
		}
	}
}
