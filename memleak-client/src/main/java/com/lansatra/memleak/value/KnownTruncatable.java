/*
 * Holds a fixed result array that is always reported as finished: both isDone overloads return
 * true whatever token is passed, and getChangeTime returns the construction time. Truncation
 * depends only on whether a reason was given, so the exception constructor always yields a
 * truncated result with Reason.EXCEPTION.
 */
package com.lansatra.memleak.value;

import com.lansatra.memleak.ITruncatable;

/** An <code>ITruncatable</code> that never changes. */
public class KnownTruncatable<T> implements ITruncatable<T> {

	private final T[] result;
	private final Reason reason;
	private final Exception exception;
	private final long creationTimeStamp;

	public KnownTruncatable(T[] result) {
		this.result = result;
		this.reason = null;
		this.exception = null;
		this.creationTimeStamp = System.currentTimeMillis();
	}

	public KnownTruncatable(T[] result, Reason reason) {
		this.result = result;
		this.reason = reason;
		this.exception = null;
		this.creationTimeStamp = System.currentTimeMillis();
	}

	public KnownTruncatable(T[] result, Exception exception) {
		this.result = result;
		this.reason = Reason.EXCEPTION;
		this.exception = exception;
		this.creationTimeStamp = System.currentTimeMillis();
	}

	public long getChangeTime() {
		return creationTimeStamp;
	}

	public boolean isDone() {
		return true;
	}

	public boolean isDone(Object notificationToken) {
		return true;
	}

	public T[] get() {
		return result;
	}

	/**
	 * A null reason, as set by the one-argument constructor, means the full result; any non-null
	 * reason counts as truncated.
	 */
	public boolean isTruncated() {
		if(reason != null) {
			return true;
		}
		return false;
	}

	public Reason getTruncationReason() {
		return reason;
	}

	public Exception getException() {
		return exception;
	}

}
