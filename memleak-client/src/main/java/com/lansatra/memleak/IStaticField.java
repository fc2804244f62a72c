/*
 * Marks a field info as describing a static field.
 */
package com.lansatra.memleak;

public interface IStaticField extends IFieldInfo {
    IStaticField[] EMPTY_ARRAY = new IStaticField[0];
}
