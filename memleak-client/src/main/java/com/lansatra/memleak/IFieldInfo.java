/*
 * Field member; adds nothing beyond name, declaring class and modifiers.
 */
package com.lansatra.memleak;

public interface IFieldInfo extends IMemberInfo {
}
