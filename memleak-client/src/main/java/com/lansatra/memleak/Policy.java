/*
 * Decides whether a cached result must be refetched (requireNewerThan) and how to read its value
 * (getAcceptable). TimeStampPolicy accepts results changed at or after a cutoff. derivedPrefetch
 * lazily builds and caches one prefetch variant per policy, which returns a value only for a done
 * result and otherwise null. TokenPolicy wraps a delegate and judges readiness with isDone(token).
 */
package com.lansatra.memleak;

import com.lansatra.memleak.spi.SpiException;

public abstract class Policy {
    /**
     * Cutoff -1: an existing result with change time of -1 or more is accepted; a missing one must
     * be fetched.
     */
    public static final Policy CACHED_OR_NULL = new TimeStampPolicy(-1L);
    public static final Policy SOMETHING = new TimeStampPolicy(0L);
    /**
     * Built from SOMETHING during class init, so it is the instance SOMETHING caches as its
     * prefetch.
     */
    public static final Policy PREFETCH_SOMETHING = SOMETHING.derivedPrefetch();
    /**
     * Only a change time equal to Long.MAX_VALUE avoids a refetch under this cutoff.
     */
    public static final Policy NOTHING_CACHED = new TimeStampPolicy(Long.MAX_VALUE);

    private Policy prefetch;

    public static TimeStampPolicy fromNow() {
        return new TimeStampPolicy(System.currentTimeMillis());
    }

    /**
     * The delegate is the cutoff-0 prefetch policy, so a value comes back only when the result
     * reports done both for the token and in plain isDone; otherwise null.
     */
    public static TokenPolicy forToken(Object token) {
        return new TokenPolicy(PREFETCH_SOMETHING, token);
    }

    protected Policy() {
    }

    protected abstract Policy createPrefetch();

    /**
     * @return Must the result be newer?
     */
    public boolean requireNewerThan(IResult<?> result) {
        // Base rule: only a missing result must be refetched, whatever the age of an existing one.
        if (result == null) {
            return true;
        }
        return false;
    }

    /**
     * Sync call.
     *
     * @return null or the value of the result
     * @param result an asynchronously produced result.
     * @throws SpiException
     * @throws GarbageCollectedException
     */
    public <T> T getAcceptable(IResult<T> result) throws GarbageCollectedException, SpiException {
        if (result == null) {
            return null;
        }
        // No done check here: get() is called whatever state the result is in.
        return result.get();
    }

    public boolean isDoneOrToken(IResult<?> result) {
        return result.isDone();
    }

    public Policy derivedPrefetch() {
        // The first call creates the variant; later calls return the same cached instance.
        if (prefetch == null) {
            prefetch = createPrefetch();
        }
        return prefetch;
    }


    /**
     * Accepts results changed at or after the given time.
     */
    public static class TimeStampPolicy extends Policy {
        final long oldestAcceptable;

        private TimeStampPolicy(long oldestAcceptable) {
            this.oldestAcceptable = oldestAcceptable;
        }

        @Override
        public boolean requireNewerThan(IResult<?> result) {
            // E.g. cutoff 1000: a result changed at 999 must be refetched; one changed at 1000 is
            // accepted.
            if (result == null || result.getChangeTime() < oldestAcceptable) {
                return true;
            }
            return false;
        }

        @Override
        public Policy createPrefetch() {
            return new PrefetchPolicy(oldestAcceptable);
        }
    }

    private static class DelegatingPolicy extends Policy {
        final Policy delegate;

        public DelegatingPolicy(Policy delegate) {
            this.delegate = delegate;
        }

        @Override
        public <T> T getAcceptable(IResult<T> result) throws GarbageCollectedException, SpiException {
            return delegate.getAcceptable(result);
        }

        @Override
        public boolean isDoneOrToken(IResult<?> result) {
            return delegate.isDoneOrToken(result);
        }

        @Override
        public boolean requireNewerThan(IResult<?> result) {
            return delegate.requireNewerThan(result);
        }

        @Override
        protected Policy createPrefetch() {
            return new DelegatingPolicy(delegate.derivedPrefetch());
        }
    }

    public static class TokenPolicy extends DelegatingPolicy {
        private final Object token;

        public TokenPolicy(Policy delegate, Object token) {
            super(delegate);
            this.token = token;
        }

        @Override
        protected Policy createPrefetch() {
            // Keeps the token while moving to the delegate's prefetch, so prefetch mode still
            // checks per token.
            return new TokenPolicy(delegate.derivedPrefetch(), token);
        }

        @Override
        public <T> T getAcceptable(IResult<T> result) throws GarbageCollectedException, SpiException {
            if (result == null) {
                return null;
            }
            // A result not yet done for this token yields null without reaching the delegate.
            return isDoneOrToken(result) ? delegate.getAcceptable(result) : null;
        }

        @Override
        public boolean isDoneOrToken(IResult<?> result) {
            return result.isDone(token);
        }
    }

    private static class PrefetchPolicy extends Policy {
        final long oldestAcceptable;

        public PrefetchPolicy(long oldestAcceptable) {
            this.oldestAcceptable = oldestAcceptable;
        }

        @Override
        public boolean requireNewerThan(IResult<?> result) {
            if (result == null || result.getChangeTime() < oldestAcceptable) {
                return true;
            }
            return false;
        }

        @Override
        protected Policy createPrefetch() {
            return this;
        }

        /**
         * A prefetch policy is its own prefetch, so repeated derivedPrefetch calls stop here.
         */
        @Override
        public Policy derivedPrefetch() {
            return this;
        }

        @Override
        public <T> T getAcceptable(IResult<T> result) throws GarbageCollectedException, SpiException {
            if (result == null) {
                return null;
            }
            // Not done yet: null is returned instead of calling get().
            return isDoneOrToken(result) ? result.get() : null;
        }
    }
}
