package com.lansatra.memleak;

/**
 * Either a primitive, read through getPrimitiveValue, or an object reference, read through
 * getReference.
 */
public interface IValue {
    IValue[] EMPTY_ARRAY = new IValue[0];

    boolean isPrimitive();

    /**
     * @return the primitive value, if isPrimitive() returns true (or null), the result can be cast to the wrapper type
     *         dictated by type.
     * @see IValue#isPrimitive()
     */
    Object getPrimitiveValue();

    /**
     * Meaningful only when isPrimitive is false.
     */
    IObjectInfo getReference();

    /**
     * Check this before calling get so the type test stays in one place.
     */
    boolean isAssignableTo(Class<?> expectedType);

    /**
     * Avoids the rather ugly and typically unsafe
     * <pre>IObjectInfo reference = value.getReference();
     * T t = (T)reference;</pre>
     *
     * @param expectedType the expected type
     * @param <T>          the return Type
     * @return t
     */
    <T> T get(Class<T> expectedType);
}
