/*
 * A member that also carries a method descriptor string.
 */
package com.lansatra.memleak;

public interface IMethodInfo extends IMemberInfo {
    String getDescriptor();
}
