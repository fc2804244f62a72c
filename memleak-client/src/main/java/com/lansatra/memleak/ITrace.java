package com.lansatra.memleak;

/**
 * A stack trace is a count and a number of code locations.
 */
public interface ITrace {
    /**
     * @return stack trace sample size for this stack.
     */
    int getCount();

    /**
     * Frames of the sampled stack.
     */
    ILocation[] getStack();
}
