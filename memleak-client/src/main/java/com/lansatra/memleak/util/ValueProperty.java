/*
 * Integer properties of a value, each tied to its expected type and a default of -1; the generic
 * constructor checks at compile time, and with assertions at run time, that the default fits the
 * type.
 */
package com.lansatra.memleak.util;

public enum ValueProperty {

    MODIFIERS(Integer.class, -1),
    ARRAY_LENGTH(Integer.class, -1),
    NUM_DECLARED_STATIC_FIELDS(Integer.class, -1),
    NUM_INSTANCE_FIELDS(Integer.class, -1);

    private Class<?> propertyClass;

    private Object defaultValue;

    <T>
    ValueProperty(final Class<T> pc, final T defaultVal) {
        assert pc != null;
        assert defaultVal == null || pc.isInstance(defaultVal);
        this.propertyClass = pc;
        this.defaultValue = defaultVal;
    }

    /**
     * True only when defVal equals this default (null matching null) and val is of the property
     * type; ARRAY_LENGTH accepts (-1, 5) but not (0, 5).
     */
    public boolean isAcceptable(final Object defVal,
                                final Object val) {
        return (this.defaultValue == null ? defVal == null : this.defaultValue.
            equals(defVal)) && propertyClass.isInstance(val);
    }

    public Object getDefaultValue() {
        return this.defaultValue;
    }
}
