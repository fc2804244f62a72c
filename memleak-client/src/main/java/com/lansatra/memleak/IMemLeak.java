package com.lansatra.memleak;

import com.lansatra.memleak.spi.SpiException;

import java.io.IOException;
import java.util.Set;

/**
 * A client interface for the JRockit Memory Leak Detector.
 * Each instance represent a server connection.
 *
 * Methods fetching object instance data use {@link IResult}; a {@link Policy}
 * decides which results are acceptable.
 */
public interface IMemLeak
{
    /**
     * The -1 constants mean "no limit" when passed as depth, count, size or timeout.
     */
    int UNLIMITED_DEPTH = -1;
    int UNLIMITED_INSTANCES = -1;
    long UNLIMITED_SIZE = -1L;
    int FOREVER = -1;
    /**
     * Object ids at or below -1 are sentinels: -1 is an invalid id and -2 is a null reference.
     */
    int OBJECT_ID_INVALID = -1;
    int OBJECT_ID_NULL = -2;
    /**
     * Keys for getMetaData; KNOWN_KEYS is asked for to list the other keys the implementation
     * accepts.
     */
    String META_KNOWN_KEYS = "KNOWN_KEYS";
    String META_SHORT_PROTOCOL_NAME = "SHORT_PROTOCOL_NAME";
    String META_SERVER_PORT = "SERVER_PORT";
    String META_READ_BYTES = "READ_BYTES";
    String META_IGNORED_REPLY_BYTES = "IGNORED_REPLY_BYTES";

    /**
     * Get different meta-data about the internal state of the MemLeak implementation
     *
     * @param metaKey The meta-data key
     * @return An object that represents the meta-data.
     * @throws SpiException
     */
    Object getMetaData(Object metaKey) throws SpiException;

    /**
     * The set of optional operations this connection supports.
     */
    Set<Feature> getFeatures();

    /**
     * True only when every listed feature is supported; use it to guard feature-specific calls.
     */
    boolean hasFeatures(Feature... features);

    /**
     * Get an instance of a service type.
     *
     * @return null if unsupported
     */
    <S> S getService(Class<S> type);

    // The trend analysis actions

    /**
     * Adds (or overwrites) a callback method that will receive
     * oob events that come from enabling trend analysis.
     *
     * @param oobCallback a callback to handle the oob events, null to remove.
     */
    void setTrendAnalysisCallback(TrendAnalysisCallback oobCallback) throws SpiException;

    /**
     * Enable (or disable) Trend Analysis.
     *
     * @param enable
     * @throws IllegalStateException     If a callback has not been set.
     */
    void setTrendAnalysisEnabled(boolean enable) throws IllegalStateException, SpiException;

    /**
     * @return true if trend analysis is enabled
     */
    boolean isTrendAnalysisEnabled() throws SpiException;

    /**
     * @return the heap histogram
     */
    IHeapHistogram getHeapHistogram() throws SpiException;

    /**
     * Sets the percentage cutoff for ignoring objects in getHeapHistogram().
     *
     * @param percentCutoff top limit of allowed percentage
     */
    void setHistogramCutoff(double percentCutoff) throws IllegalArgumentException;

    /**
     * Gets the percentage cutoff for ignoring objects in getHeapHistogram().
     *
     * @return percentage cutoff.
     */
    double getHistogramCutoff();

    /**
     * Valid class names: [[D, [[Ljava/lang/String;, java/io/File
     *
     * @param canonicalClassName Class name on canonical form.
     * @throws OperationException
     * @return A list of which types have a field pointing to the type specified in {@code canonicalClassName}.
     */
    IPointToTypeInfo[] getTypesPointingTo(String canonicalClassName, Policy policy) throws OperationException, SpiException;

    /**
     * @return A list of which types have a field pointing to the type specified in {@code type}.
     * @throws OperationException
     */
    IPointToTypeInfo[] getTypesPointingTo(ITypeSpecifier type, Policy policy) throws GarbageCollectedException, OperationException, SpiException;

    /**
     * Finds the largest arrays of type <tt>canonicalClassName</tt>.
     *
     * @return a result where each entry includes size as well as the object info
     */
    ITruncatable<IArraySizeInfo> getLargestArrays(String canonicalClassName);

    /**
     * @param type Only get sizes of arrays of this type
     * @see #getLargestArrays(String)
     * @return a result where each entry includes size as well as the object info
     */
    ITruncatable<IArraySizeInfo> getLargestArrays(ITypeSpecifier type);

    /**
     * Gets the references to <tt>instance</tt> - i.e. which object, fields and threads holds a reference to the object.
     *
     * @param instance         instance
     * @param policy The acceptable age for the information
     * @return the referrers
     * @throws GarbageCollectedException if the object has been garbage collected.
     */
    IInstanceReferrers getInstancesPointingTo(IObjectSpecifier instance, Policy policy) throws GarbageCollectedException, SpiException;

    /**
     * @see #getInstancesPointingTo(IObjectSpecifier, Policy)
     * @param instance The instance to get path to roots of
     * @param maxDepth The maximum number of hops in a path
     * @param maxMillis The time limit in milliseconds
     */
    ITruncatable<IInstanceReferrers> getPathPointingTo(IObjectSpecifier instance, int maxDepth, int maxMillis) throws GarbageCollectedException, OperationException, SpiException;

    /**
     * Finds chains of references from instances of <tt>fromCanonicalClassName</tt> to
     * instances of <tt>toCanonicalClassName</tt>.
     *
     * @see #getInstanceRelationships(ITypeSpecifier, ITypeSpecifier, int, long, int)
     */
    ITruncatable<IRelationshipInfo> getInstanceRelationships(String fromCanonicalClassName, String toCanonicalClassName, int maxRelations, long stopAt, int maxMillis) throws OperationException, SpiException;

    /**
     * @see #getInstanceRelationships(String, String, int, long, int)
     */
    ITruncatable<IRelationshipInfo> getInstanceRelationships(ITypeSpecifier fromType, ITypeSpecifier toType, int maxRelations, long stopAt, int maxMillis) throws OperationException, SpiException;

    /**
     * Returns an estimate on how much heap the object <tt>objectId</tt> keeps alive.
     *
     * @param objectId the object to get keepAliveSize of
     * @param maxWalkSize the limit on how many bytes to walk
     * @return the walked size in bytes
     */
    IResult<LimitedNumber> getKeepAliveSizeOf(IObjectSpecifier objectId, long maxWalkSize);

    /**
     * @return a result containing the field values of the object
     */
    IResult<IFieldValue[]> getFieldValues(IObjectSpecifier object);

    /**
     * @param classId the type to get value for
     * @return a Result containing the value and metadata
     */
    IResult<IFieldValue[]> getStaticFields(IClassRef classId);

    /**
     * Get the number of elements in the array with the given <code>arrayId</code>.
     *
     * @param arrayId The arrayId to get length of.
     * @return The length of the array with the given <code>arrayId</code>.
     * @throws GarbageCollectedException
     */
    int getArrayLength(IObjectSpecifier arrayId) throws GarbageCollectedException, SpiException;

    /**
     * Gets the array data for an array
     *
     * @param arrayId  The id for the array to get elements for.
     * @param start The starting index in the array (inclusive).
     * @param length The number of elements
     * @return A result which will have the values of the requested elements after invoking get().
     */
    IResult<IValue[]> getArrayData(IObjectSpecifier arrayId, int start, int length);

    /**
     * @param canonicalClassName
     * @param bufferSize
     * @param frequency
     * @param oobCallback receives the traces
     * @throws IllegalStateException
     */
    void enableAllocTracesForClass(String canonicalClassName, int bufferSize, int frequency, AllocTraceCallback oobCallback) throws IllegalStateException, SpiException;

    /**
     * @param type
     * @param bufferSize
     * @param frequency
     * @param oobCallback
     * @throws IllegalStateException
     */
    void enableAllocTracesForClass(ITypeSpecifier type, int bufferSize, int frequency, AllocTraceCallback oobCallback) throws IllegalStateException, SpiException;

    /**
     * Request a push of all traces to their registered callbacks
     *
     * @throws IllegalStateException
     */
    void pollAllocationTraces() throws IllegalStateException, SpiException;

    /**
     * @return true if alloc tracing is active.
     */
    boolean isAllocTracesEnabled() throws SpiException;

    /**
     * Deactivates tracing.
     */
    void disableAllocTraces() throws SpiException;

    /**
     * Set the frequency of the alloc traces.
     *
     * @param frequency
     */
    void setAllocTraceFrequency(int frequency) throws SpiException;

    /**
     * @return the frequency of the alloc traces.
     * @see #setAllocTraceFrequency(int)
     */
    int getAllocTraceFrequency() throws SpiException;

    /**
     * Do a major collection.
     */
    void doFullGC() throws SpiException;

    /**
     * Releases the server-side id so the object no longer needs to be tracked; the id must not be
     * used afterwards.
     */
    void deleteObjectId(IObjectSpecifier objectId) throws SpiException;

    /**
     * @see #deleteObjectId(IObjectSpecifier)
     */
    void deleteObjectId(int objectId) throws SpiException;

    /**
     * @see #deleteObjectId(IObjectSpecifier)
     */
    IResult<Void> deleteObjectIds(int... objectIds);

    /**
     * For a more gradual approach, use {@link #deleteObjectId(IObjectSpecifier)} repeatedly.
     */
    void deleteAllObjectIds() throws SpiException;

    /**
     * Returns whether any tracked objects were found discarded; their isDiscarded flag is set
     * accordingly.
     */
    boolean pollDiscardedObjects();

    /**
     * Disconnects from the server and closes the connection.
     *
     * @throws IOException
     */
    void destroy() throws IOException;

    /**
     * Sets a callback to be executed when the connection is closed.
     */
    void setDisconnectCallback(DisconnectCallback callback);

    /**
     * False once destroy has run or the connection has dropped.
     */
    boolean isConnected();


    // Getting information.

    IResult<IObjectInfo> getObjectInfo(IObjectSpecifier objectId);

    /**
     * May need a server round trip; throws when the class has since been unloaded.
     */
    IClassInfo getClassInfo(IClassRef typeId) throws GarbageCollectedException, SpiException;

    /**
     * Valid class names: [[D, [[Ljava/lang/String;, java/io/File
     *
     * @param canonicalClassName Class name on canonical form.
     * @return The classes that correspond to a canonical className.
     */
    IClassRef[] getClasses(String canonicalClassName, Policy policy) throws SpiException;
    /**
     * The same lookup taking a type specifier instead of a class name.
     */
    IClassRef[] getClasses(ITypeSpecifier type, Policy policy) throws SpiException;

    /**
     * Returns instances of a class, limited to <tt>numInstances</tt> elements.
     *
     * @param classId The class to get instances of.
     * @param numInstances Limit on how many instances to include.
     * @return the instances of classId.
     * @throws GarbageCollectedException
     */
    ITruncatable<IObjectInfo> getInstances(IClassRef classId, int numInstances) throws GarbageCollectedException, SpiException;

    /**
     * @param classInfo the classInfo to ask for
     * @return the latest ITypeHeapInfo for that class
     */
    ITypeHeapInfo<IClassInfo> getLastTypeHeapInfo(IClassInfo classInfo, Policy wantNewerThan);

    /**
     * Get the latest sampled size information.
     *
     * @return information on the type's heap size.
     */
    ITypeHeapInfo<?> getLastTypeHeapInfo(String canonicalClassName, Policy wantNewerThan);
}
