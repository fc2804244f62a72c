/*
 * Caches values built by createResult, keeping a current result and a pending one. Each get first
 * promotes a pending result the policy considers done, and builds a new result only if the policy
 * requires something newer than both. It then returns the first acceptable value, trying current
 * before pending.
 */
package com.lansatra.memleak.value;

import com.lansatra.memleak.GarbageCollectedException;
import com.lansatra.memleak.IResult;
import com.lansatra.memleak.Policy;
import com.lansatra.memleak.spi.SpiException;

public abstract class TimeCache<T> {

	private IResult<T> current, pending;

	public T get(Policy policy) throws GarbageCollectedException, SpiException {
		if(pending != null && policy.isDoneOrToken(pending)) {
			current = pending;
			pending = null;
		}
		if(policy.requireNewerThan(current)
			&& policy.requireNewerThan(pending)) {
			IResult<T> result = createResult();
			boolean done = policy.isDoneOrToken(result);
			if(current == null) {
				current = result;
			} else if(done) {
				current = result;
				pending = null;
			} else {
				pending = result;
			}
		}
		T ret = policy.getAcceptable(current);
		if(ret == null) {
			ret = policy.getAcceptable(pending);
		}
		return ret;
	}

	protected abstract IResult<T> createResult();
}
