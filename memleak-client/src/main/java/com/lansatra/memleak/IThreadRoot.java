/*
 * Thread name paired with method info, listed among referrer roots.
 */
package com.lansatra.memleak;

public interface IThreadRoot {
    IThreadRoot[] EMPTY_ARRAY = new IThreadRoot[0];

    String getThreadName();

    IMethodInfo getMethodInfo();
}
