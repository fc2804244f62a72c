/*
 * Implements IMemLeak with defaults for subclasses to override selectively: analysis and control
 * calls either throw UnsupportedOperationException or return empty, zero, false or null results,
 * and lifecycle calls do nothing. Each final String overload turns the name into a TypeName and
 * forwards to the ITypeSpecifier overload, so overriding that overload covers both entry points.
 * Subclasses can fill the protected metaData map, which getMetaData reads, and every feature check
 * goes through getFeatures. Deleting object IDs funnels through the int form of deleteObjectId,
 * which both the batch form and the specifier form call.
 */
package com.lansatra.memleak.util;

import com.lansatra.memleak.AllocTraceCallback;
import com.lansatra.memleak.DisconnectCallback;
import com.lansatra.memleak.Feature;
import com.lansatra.memleak.GarbageCollectedException;
import com.lansatra.memleak.IArraySizeInfo;
import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.IClassRef;
import com.lansatra.memleak.IFieldValue;
import com.lansatra.memleak.IHeapHistogram;
import com.lansatra.memleak.IInstanceReferrers;
import com.lansatra.memleak.IMemLeak;
import com.lansatra.memleak.IObjectInfo;
import com.lansatra.memleak.IObjectSpecifier;
import com.lansatra.memleak.IPointToTypeInfo;
import com.lansatra.memleak.IRelationshipInfo;
import com.lansatra.memleak.IResult;
import com.lansatra.memleak.ITruncatable;
import com.lansatra.memleak.ITypeHeapInfo;
import com.lansatra.memleak.ITypeSpecifier;
import com.lansatra.memleak.IValue;
import com.lansatra.memleak.LimitedNumber;
import com.lansatra.memleak.OperationException;
import com.lansatra.memleak.Policy;
import com.lansatra.memleak.TrendAnalysisCallback;
import com.lansatra.memleak.spi.SpiException;
import com.lansatra.memleak.value.ExceptionResult;
import com.lansatra.memleak.value.KnownResult;
import com.lansatra.memleak.value.KnownTruncatable;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MemLeakAdapter implements IMemLeak {

	/**
	 * Shared zero-length array; having no elements, it can be handed out without copying.
	 */
	protected static final int[] EMPTY_INT_ARRAY = new int[0];
	
	/**
	 * Key-value store read by getMetaData; it starts empty, so every lookup yields null until a
	 * subclass adds entries.
	 */
	protected Map<Object, Object> metaData = new HashMap<Object, Object>();
	
	// Methods for memory analysis:
	
	public final IPointToTypeInfo[] getTypesPointingTo(String typename, Policy policy) throws OperationException, SpiException {
		// A GarbageCollectedException from the typed overload becomes an empty array, so callers
		// of the String form see it only as no results.
		try {
			return getTypesPointingTo(TypeName.get(typename), Policy.NOTHING_CACHED);
		} catch (GarbageCollectedException e) {
			return IPointToTypeInfo.EMPTY_ARRAY;
		}
	}
	
	/**
	 * Subclasses must override this for either getTypesPointingTo form to work, since the String
	 * form forwards here.
	 */
	public IPointToTypeInfo[] getTypesPointingTo(ITypeSpecifier typename, Policy policy) throws GarbageCollectedException, OperationException, SpiException {
		throw new UnsupportedOperationException();
	}
	
	public ITruncatable<IRelationshipInfo> getInstanceRelationships(ITypeSpecifier sourceClass, ITypeSpecifier targetClass, int maxRelations, long stopAt, int maxMillis) throws OperationException, SpiException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Forwards to the ITypeSpecifier overload, which by default yields an empty array rather than
	 * throwing.
	 */
	public final IClassRef[] getClasses(String typeName, Policy policy) throws SpiException {
		return getClasses(TypeName.get(typeName), Policy.NOTHING_CACHED);
	}
	
	public IClassRef[] getClasses(ITypeSpecifier typeName, Policy policy) throws SpiException {
		return IClassRef.EMPTY_ARRAY;
	}
	
	/**
	 * Forwards to the ITypeSpecifier overload, which throws UnsupportedOperationException unless a
	 * subclass overrides it.
	 */
	public final ITruncatable<IRelationshipInfo> getInstanceRelationships(String sourceClass, String targetClass, int maxRelations, long stopAt, int maxMillis) throws OperationException, SpiException {
		return getInstanceRelationships(TypeName.get(sourceClass), TypeName.get(targetClass), maxRelations, stopAt, maxMillis);
	}
	
	public IInstanceReferrers getInstancesPointingTo(IObjectSpecifier instance, Policy policy) throws GarbageCollectedException, SpiException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Returns an empty path list rather than throwing, unlike getInstancesPointingTo.
	 */
	public ITruncatable<IInstanceReferrers> getPathPointingTo(IObjectSpecifier objId, int maxNumHops, int timeout) throws GarbageCollectedException, OperationException, SpiException {
		return new KnownTruncatable<IInstanceReferrers>(IInstanceReferrers.EMPTY_ARRAY);
	}
	
	public IResult<LimitedNumber> getKeepAliveSizeOf(IObjectSpecifier rootInstance, long stopAt) {
		// Returns the AT_LEAST_ZERO constant as a known result without examining the instance.
		return new KnownResult<LimitedNumber>(LimitedNumber.AT_LEAST_ZERO);
	}
	
	public ITruncatable<IObjectInfo> getInstances(IClassRef aClass, int max) throws GarbageCollectedException, SpiException {
		return new KnownTruncatable<IObjectInfo>(IObjectInfo.EMPTY_ARRAY);
	}
	
	/**
	 * Null means no heap info is available, so callers must check for it.
	 */
	public ITypeHeapInfo<IClassInfo> getLastTypeHeapInfo(IClassInfo clazz, Policy policy) {
		return null;
	}
	
	public ITypeHeapInfo<?> getLastTypeHeapInfo(String typeName, Policy policy) {
		return null;
	}
	
	// Methods for configuration and generic functionality:
	
	public Object getMetaData(Object key) throws SpiException {
		// The reserved key KNOWN_KEYS returns the map's live key-set view, which reflects later
		// additions. Matching calls equals on the literal, so a null key falls through to the map
		// lookup, which HashMap permits.
		if("KNOWN_KEYS".equals(key)) {
			return metaData.keySet();
		}
		return metaData.get(key);
	}
	
	public Set<Feature> getFeatures() {	
		return Collections.emptySet();
	}
	
	/**
	 * Succeeds only when every requested feature is in getFeatures(). An empty argument list
	 * returns true, and with the default empty feature set any non-empty request returns false.
	 */
	public boolean hasFeatures(Feature...features) {
		Set<Feature> onFeatures = getFeatures();
		for(Feature f : features) {
			if(!onFeatures.contains(f)) {
				return false;
			}
		}
		return true;
	}
	
	public <S> S getService(Class<S> interfaceClass) {
		return null;
	}
	
	public void setDisconnectCallback(DisconnectCallback disconnectCallback) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Reports connected unconditionally, since nothing here tracks a connection state.
	 */
	public boolean isConnected() {
		return true;
	}
	
	public void destroy() throws IOException {
		// No-op
	}
	
	
	// Allocation tracing:
	
	public final void enableAllocTracesForClass(String className, int bufferSize, int frequency, AllocTraceCallback atcb) throws IllegalStateException, SpiException {
		enableAllocTracesForClass(TypeName.get(className), bufferSize, frequency, atcb);
	}
	
	public void enableAllocTracesForClass(ITypeSpecifier clazz, int bufferSize, int frequency, AllocTraceCallback atcb) throws IllegalStateException, SpiException {
		throw new UnsupportedOperationException();
	}
	
	public void disableAllocTraces() throws SpiException {
		// No-op
	}
	
	public boolean isAllocTracesEnabled() throws SpiException {
		return false;
	}
	
	public void setAllocTraceFrequency(int reportInterval) throws SpiException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Reports 1 even though setAllocTraceFrequency is unsupported here, so the value never
	 * changes.
	 */
	public int getAllocTraceFrequency() throws SpiException {
		return 1;
	}
	
	public void pollAllocationTraces() throws IllegalStateException, SpiException {
		throw new UnsupportedOperationException();
	}
	
	// Heap histogram:
	
	public IHeapHistogram getHeapHistogram() throws SpiException {
		throw new UnsupportedOperationException();
	}

	public void setHistogramCutoff(double cutoff) throws IllegalArgumentException {
		throw new UnsupportedOperationException();
	}

	public double getHistogramCutoff() {
		return 0;
	}
	
	// Trend analysis:
	
	public boolean isTrendAnalysisEnabled() throws SpiException {
		return false;
	}
	
	public void setTrendAnalysisEnabled(boolean enabled) throws IllegalStateException, SpiException {
		throw new UnsupportedOperationException();
	}
	
	public void setTrendAnalysisCallback(TrendAnalysisCallback cb) throws SpiException {
		throw new UnsupportedOperationException();
	}
	
	// Object info:
	
	public IResult<IObjectInfo> getObjectInfo(IObjectSpecifier objectSpec) {
		throw new UnsupportedOperationException();
	}
	
	public IClassInfo getClassInfo(IClassRef classRef) throws GarbageCollectedException, SpiException {
		throw new UnsupportedOperationException();
	}
										 
	public IResult<IFieldValue[]> getFieldValues(IObjectSpecifier objectSpec) {
		throw new UnsupportedOperationException();
	}
	
	public IResult<IFieldValue[]> getStaticFields(IClassRef classRef) {
		throw new UnsupportedOperationException();
	}
	
	public IResult<IValue[]> getArrayData(IObjectSpecifier objectSpec, int startIndex, int numValues) {
		throw new UnsupportedOperationException();
	}
	
	public int getArrayLength(IObjectSpecifier objectSpec) throws GarbageCollectedException, SpiException {
		throw new UnsupportedOperationException();
	}
	
	public ITruncatable<IArraySizeInfo> getLargestArrays(ITypeSpecifier arrayType) {
		throw new UnsupportedOperationException();
	}
	
	public final ITruncatable<IArraySizeInfo> getLargestArrays(String typeName) {
		return getLargestArrays(TypeName.get(typeName));
	}
	
	public void doFullGC() throws SpiException {
		// No-op
	}
	
	// Additional methods:
	
	public void deleteObjectId(IObjectSpecifier objectSpec) throws SpiException {
		// Delegates to the int overload, so a subclass that overrides only that one also handles
		// specifiers.
		deleteObjectId(objectSpec.getObjectId());
	}
	
	public void deleteObjectId(int objectId) throws SpiException {
		// No-op
	}
	
	public void deleteAllObjectIds() throws SpiException {
		throw new UnsupportedOperationException();
	}
	
	public IResult<Void> deleteObjectIds(int...objectIds) {
		// Deletes IDs in array order. The first SpiException ends the loop, leaving earlier IDs
		// deleted and later ones untouched, and is returned inside an ExceptionResult instead of
		// being thrown.
		try {
			for(int objectId : objectIds) {
				deleteObjectId(objectId);
			}
		} catch (SpiException e) {
			return new ExceptionResult<Void>(e);
		}
		// An empty array, or a loop with no failure, yields a known result holding null.
		return new KnownResult<Void>(null);
	}

	public boolean pollDiscardedObjects() {
		return false;
	}

}
