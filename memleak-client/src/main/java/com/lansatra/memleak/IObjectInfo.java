package com.lansatra.memleak;

/**
 * A live heap object together with its class; its data may be cached under a Policy.
 */
public interface IObjectInfo extends IObjectSpecifier {
    IObjectInfo[] EMPTY_ARRAY = new IObjectInfo[0];

    IClassInfo getClassInfo();

    /**
     * @return is the discarded flag on this IObjectInfo set. @see IMemLeak#pollDiscardedObjects()
     */
    boolean isDiscarded();

    /**
     * Policy controls whether cached data is accepted or fetched again.
     */
    IFieldValue[] getFieldValues(Policy policy) throws GarbageCollectedException;

    /**
     * Looks up a field value by name and expected type.
     *
     * @param searchedFieldName e.g. "x".
     * @param valueType         e.g. {@code Integer.class}
     * @return a field with the specified name
     */
    IFieldValue getFieldValue(final String searchedFieldName, Class<?> valueType, Policy policy) throws GarbageCollectedException, NoMatchingFieldException;

    /**
     * Looks up the value of a field by name and expected type.
     *
     * @param searchedFieldName e.g. "x".
     * @param valueType         e.g. {@code Integer.class}
     * @return the value of the field with the specified name
     */
    <T> T getField(final String searchedFieldName, Class<T> valueType, Policy policy) throws GarbageCollectedException, NoMatchingFieldException;

    /**
     * Looks up the object referenced by a field.
     *
     * @param name the field name
     * @return the referenced object
     */
    IObjectInfo getFieldReference(final String name, Policy policy) throws GarbageCollectedException, NoMatchingFieldException;

    /**
     * Determines what is being held back by this object.
     *
     * @param size_limit Can be {@link IMemLeak#UNLIMITED_SIZE} or a limit in bytes.
     * @return an estimate of that size
     */
    LimitedNumber getKeepAliveSize(long size_limit, Policy policy);
}
