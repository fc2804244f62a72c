package com.lansatra.memleak;

/**
 * Code location, method+line.
 */
public interface ILocation {
    /**
     * Convenience method for getting class name, method name, descriptor and access modifiers for this location
     *
     * @return {@code null} if java method info is not available
     */
    IMethodInfo getMethodInfo();

    /**
     * @return the line number
     */
    int getLine();

    /**
     * When native, the line number may carry no meaning.
     */
    boolean isNative();
}
