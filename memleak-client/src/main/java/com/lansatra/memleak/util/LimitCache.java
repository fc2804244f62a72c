package com.lansatra.memleak.util;

import com.lansatra.memleak.GarbageCollectedException;
import com.lansatra.memleak.IResult;
import com.lansatra.memleak.Policy;
import com.lansatra.memleak.spi.SpiException;

/**
 * Class implementing the complex logic of handling cached results with
 * different time-limits, and in need of dedicated selection due to previously
 * holding multiple results.
 * 
 * The use of this class means that if limiting is an option, there are <b>at
 * most</b> two simultaneous outstanding requests. They both must be pending,
 * except for the fact that the most recently requested can have been answered.
 * 
 */
public abstract class LimitCache<T> {

  private IResult<T> current;
  private IResult<T> pending;
  
  private long currentLimit;
  private long pendingLimit;

  /**
   * Create a new result instance. Must be overridden by subclass to make sure
   * that the results are actually instantiated by the client that is
   * responsible for them.
   * 
   * @param limit
   *          The limit to use for the return value.
   * @return The newly baked result.
   */
  protected abstract IResult<T> createResult(long limit);

  /**
   * Check whether the returned value was so limited that it is not acceptable
   * for the provided time-limit.
   * 
   * @param returnValue
   *          The value to check for time-limit.
   * @param stopAt
   *          The time-limited value that we want no more than.
   * @return true if the limit of the provided value is above the provided limit.
   */
  abstract protected boolean isTooLimited(final T returnValue, final long stopAt);

  /**
   * First, a pending result that has finished replaces the current one. A new request is made only
   * when neither slot satisfies the limit, so at most two requests are ever outstanding. The
   * answer prefers current and falls back to pending.
   */
  public T get(final long limit, Policy policy) throws GarbageCollectedException, SpiException {

    // A pending result that is done replaces the current one.
    if (pending != null && (policy.isDoneOrToken(pending))) {
      current = pending;
      currentLimit = pendingLimit;

      pending = null;
      pendingLimit = 0;
    }

    if (requireNewerThan(policy, limit, current, currentLimit)
        && requireNewerThan(policy, limit, pending, pendingLimit)) {
      final IResult<T> result = createResult(limit);
      final boolean done = policy.isDoneOrToken(result);

      // On the first call the new result fills current even if it has not finished yet.
      if (current == null) {
        current = result;
        currentLimit = limit;
      } else if (done) {
        current = result;
        currentLimit = limit;

        pending = null;
        pendingLimit = 0;
      } else {
        pending = result;
        pendingLimit = limit;
      }
    }
    
    T ret = policy.getAcceptable(current);
    if (ret == null) {
      ret = policy.getAcceptable(pending);
    }
    
    return ret;
  }
  
  /**
   * Returns true when this slot can't serve the limit. That happens when the policy demands
   * something newer, or when the requested limit is above the slot's limit and the slot is
   * unfinished or its value is too limited. An empty slot returns false unless the policy demands
   * newer.
   */
  private boolean requireNewerThan(Policy policy, long limit, IResult<T> result, long resultLimit) throws GarbageCollectedException, SpiException {
    if (policy.requireNewerThan(result))
      return true;
    
    if (result != null && limit > resultLimit) {
      if (result.isDone()
          && !isTooLimited(result.get(), limit)) {
        return false;
      } else {
        return true;
      }
    }
    
    return false;
  }
  
}
