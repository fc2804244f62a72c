package com.lansatra.memleak;

/**
 * Includes type and field name as well as value.
 */
public interface IFieldValue extends IValue {
    /**
     * Shared empty result, so lookups need not allocate for objects without fields.
     */
    IFieldValue[] EMPTY_ARRAY = new IFieldValue[0];

    IFieldInfo getFieldInfo();

    String getName();
}
