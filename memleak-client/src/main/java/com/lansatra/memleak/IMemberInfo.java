/*
 * A named class member with modifiers and a declaring class.
 */
package com.lansatra.memleak;

public interface IMemberInfo extends IAccessibleInfo {
    IClassInfo getDeclaringClassInfo();

    String getName();
}
