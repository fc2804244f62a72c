/*
 * Acts as a client for the R26 request types: it builds ServerRequest objects, sends them over the
 * channel inherited from AbstractMemLeak, and decodes the DataInputStream replies into object,
 * class, field, array, trace and relationship info. A single NameMappingCacheFactory serves as
 * factory, infoCache and nameMapper, so every parser records the classes and objects it reads in
 * the same shared cache. Type specifiers become wire strings through ClassNameResolver and become
 * class info through ClassInfoResolver, while class names read from a reply are mapped to class
 * info by name. Some requests block on postRequestAndWait; others go to postRequest with a
 * DelayedResult whose parseResponse decodes the reply.
 */
package com.lansatra.memleak.mlp;

import com.lansatra.memleak.Feature;
import com.lansatra.memleak.GarbageCollectedException;
import com.lansatra.memleak.IAccessibleInfo;
import com.lansatra.memleak.IArrayInfo;
import com.lansatra.memleak.IArraySizeInfo;
import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.IClassRef;
import com.lansatra.memleak.IFieldInfo;
import com.lansatra.memleak.IFieldValue;
import com.lansatra.memleak.IInstanceReferrers;
import com.lansatra.memleak.ILocation;
import com.lansatra.memleak.IMethodInfo;
import com.lansatra.memleak.IObjectInfo;
import com.lansatra.memleak.IObjectSpecifier;
import com.lansatra.memleak.IRelationshipInfo;
import com.lansatra.memleak.IResult;
import com.lansatra.memleak.IStaticField;
import com.lansatra.memleak.IThreadRoot;
import com.lansatra.memleak.ITrace;
import com.lansatra.memleak.ITruncatable;
import com.lansatra.memleak.ITypeResolver;
import com.lansatra.memleak.ITypeSpecifier;
import com.lansatra.memleak.IValue;
import com.lansatra.memleak.LimitedNumber;
import com.lansatra.memleak.OperationException;
import com.lansatra.memleak.Policy;
import com.lansatra.memleak.spi.NoSuchIdException;
import com.lansatra.memleak.spi.NotAnArrayException;
import com.lansatra.memleak.spi.SpiException;
import com.lansatra.memleak.util.DummyClassInfo;
import com.lansatra.memleak.util.DummyObjectInfo;
import com.lansatra.memleak.util.TypeResolverAdapter;
import com.lansatra.memleak.value.ExceptionResult;
import com.lansatra.memleak.value.KnownResult;
import com.lansatra.memleak.value.KnownTruncatable;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class MemLeakR26 extends AbstractMemLeak
{
	/**
	 * Placeholder object info passed to every NameMappingCacheFactory this class creates; it is
	 * shared by all instances.
	 */
	private static final IObjectInfo UNKNOWN_CLASS_LOADER =
	    DummyObjectInfo.createNested("unknown", 2);
	/**
	 * Placeholder class info used for class IDs missing from the cache and by parseObject(dis), so
	 * those paths never hand out a null class.
	 */
	private final IClassInfo unfetchedClassInfo;
	private final ClassNameResolver resolver = new ClassNameResolver();
	/**
	 * The same object as factory and infoCache, kept under its concrete type so that
	 * getOrCreateClassInfo and getObjectSpec can be called on it.
	 */
	private NameMappingCacheFactory nameMapper;
	
	/**
	 * Constructs a memory leak detector using a HeadCrash Agent
	 * server's host name and port number.
	 * @param host the name or IP address of the host where the
	 * server is running
	 * @param port the server's port number
	 * @throws IOException the memory leak detector could not be
	 * constructed due to a connectivity problem.
	 */
	public MemLeakR26(String host, int port) throws IOException {
		this(new CommunicationChannel(host, port), port);
	}
	
	public MemLeakR26(CommunicationChannel channel, int port) {
		super(channel, port);
		// One cache factory is assigned to all three fields because the parsers write objects
		// through factory and the resolvers read them back through infoCache, so both must see the
		// same entries.
		NameMappingCacheFactory cacheFactory =
			new NameMappingCacheFactory (this, UNKNOWN_CLASS_LOADER);
		this.factory = cacheFactory;
		this.infoCache = cacheFactory;
		this.nameMapper = cacheFactory;
		enabledRequests = createSafeSupportedReqs();
		classInfoResolver  = new ClassInfoResolver();
		unfetchedClassInfo = DummyClassInfo.createNested("unfetched class", 2);
	}
	
	/**
	 * An ID is looked up in the cache and falls back to the unfetched placeholder, while a name
	 * creates a cache entry when none exists, so neither path returns null.
	 */
	private class ClassInfoResolver extends TypeResolverAdapter <IClassInfo>
	{
		@Override
		public IClassInfo withClassID(int classID) {
			IClassInfo info = infoCache.getClassInfo(classID);
			return info != null ? info : unfetchedClassInfo;
		}

		@Override
		public IClassInfo withClassName(String refType) {
			return nameMapper.getOrCreateClassInfo(refType);
		}
	}
	
	/**
	 * Turns a type specifier into the string sent as a request argument. Unlike ClassInfoResolver,
	 * it returns null for an uncached class ID, and LargestArrayR26 checks for that. The
	 * name-and-ID forms check agreement with the cache only through assertions and then send the
	 * name.
	 */
	private class ClassNameResolver implements ITypeResolver<String>
	{
		public String resolve(ITypeSpecifier type) {
			return type.select(this);
		}

		public String withClassID(int classID) {
			IClassInfo info = infoCache.getClassInfo(classID);
			return info != null ? info.getName() : null;
		}

		public String withClassName(String className) {
			return className;
		}

		public String withClassNameAndID(String className, int id) {
			IClassInfo info = infoCache.getClassInfo(id);
			assert info != null;
			assert info.getName().equals(className);
			return className;
		}
	
		/**
		 * Exactly one ID is expected. With assertions off, any extra IDs are ignored, and an empty
		 * array throws ArrayIndexOutOfBoundsException at ids[0].
		 */
		public String withClassNameAndIDs(String className, int ... ids) {
			assert ids.length == 1;
			return withClassNameAndID(className, ids[0]);
		}
	}
	
	@Override
	protected void initFeatures(EnumSet<Feature> features,
	                            EnumSet<RequestType> requests)
	{
		// A feature is added only when every request it depends on is in requests; for example,
		// TREND_ANALYSIS needs the histogram request and both trend requests, and the feature
		// stays off if any one of them is missing.
		super.initFeatures(features, requests);
		if (requests.contains(RequestType.REQ_HEAP_HISTOGRAM_R26)  &&
		    requests.contains(RequestType.REQ_SET_TREND_ENABLED)   &&
		    requests.contains(RequestType.REQ_IS_TREND_ENABLED))
		{
			features.add(Feature.TREND_ANALYSIS);
		}
		
		if (requests.contains(RequestType.REQ_ENABLE_ALLOC_TRACE_R26)  &&
		    requests.contains(RequestType.REQ_DISABLE_ALLOC_TRACE)     &&
		    requests.contains(RequestType.REQ_IS_ALLOC_TRACE_ENABLED)  &&
		    requests.contains(RequestType.REQ_SET_ALLOC_TRACE_FREQ)    &&
		    requests.contains(RequestType.REQ_GET_ALLOC_TRACE_FREQ)    &&
		    requests.contains(RequestType.REQ_POLL_ALLOC_TRACES))
		{
			features.add(Feature.ALLOCATION_TRACES);
		}
		if (requests.contains(RequestType.REQ_DELETE_OBJID_R26)) {
			features.add(Feature.DELETE_OBJECT_ID);
		}
	}

	@Override
    protected ServerRequest createHeapHistogramReq () {
		return new ServerRequest (RequestType.REQ_HEAP_HISTOGRAM_R26);
    }

	@Override
    protected ServerRequest createTypesPointingToReq (ITypeSpecifier type) {
		ServerRequest req = new ServerRequest (RequestType.REQ_TYPES_POINTING_TO_R26);
		req.addArgument (resolver.resolve (type));
		return req;
    }

	/**
	 * The constructor rejects the type before anything is sent: a null descriptor means the class
	 * ID is not in the cache, and a descriptor that does not start with "[" is not an array type.
	 */
	public class LargestArrayR26 extends DelayedTruncatable <IArraySizeInfo>
	{
		private ITypeSpecifier type;
		
		public LargestArrayR26 (ITypeSpecifier type)
				throws NoSuchIdException, NotAnArrayException {
			super (RequestType.REQ_LARGEST_ARRAYS_R26);
			this.type = type;
			String descriptor = resolver.resolve (type);
			if (descriptor == null) {
				throw new NoSuchIdException ("Unmapped class ID.");
			}
			if (!descriptor.startsWith ("[")) {
				throw new NotAnArrayException ("type argument does not denote an array type.");
			}
			req.addArgument (descriptor);
		}

		@Override
        protected IArraySizeInfo[] parseResponse(DataInputStream dis)
				throws IOException, SpiException {
			// The reply is a count n followed by n pairs of object ID and long size. Class info is
			// resolved once, only when n > 0, and shared by every array parsed; each parsed object
			// is cast to IArrayInfo.
			int n = dis.readInt ();
			
			IClassInfo classInfo = null;
			if (n > 0) {
				classInfo = type.select (classInfoResolver);
			}

			List<IArraySizeInfo> asi = new ArrayList<IArraySizeInfo> ();
			for (int i = 0; i < n; i++) {
				IArrayInfo arrayInfo = (IArrayInfo) parseObject (dis, classInfo);
				long size = dis.readLong ();
				asi.add (factory.createArraySizeInfo (arrayInfo, size));
			}
			return asi.toArray (IArraySizeInfo.EMPTY_ARRAY);
		}
	}
	
	@Override
    public ITruncatable<IArraySizeInfo> getLargestArrays (ITypeSpecifier type) {
		// Errors from the constructor are not thrown to the caller; they come back as an empty
		// truncatable that carries the exception.
		try {
			return new LargestArrayR26 (type).send ();
		} catch (NoSuchIdException e) {
			return new KnownTruncatable<IArraySizeInfo> (
				IArraySizeInfo.EMPTY_ARRAY, e);
		} catch (NotAnArrayException e) {
			return new KnownTruncatable<IArraySizeInfo> (
					IArraySizeInfo.EMPTY_ARRAY, e);
		}
	}
	
	@Override
	public IInstanceReferrers getInstancesPointingTo(
	                                IObjectSpecifier objectSpec, Policy policy)
	                                throws GarbageCollectedException, SpiException
	{
		// This blocks until the reply arrives. An IOException while decoding is routed through
		// SpiException.unhandled, and reportUnusedBytes runs whether or not decoding succeeds.
		ServerRequest req = new ServerRequest(RequestType.REQ_INSTANCES_POINTING_TO_R26);
		req.addArgument(objectSpec);
		ServerResponse resp = channel.postRequestAndWait(req);
		DataInputStream dis = resp.createInspectStream();
		try {
			return parseInstancePointingTo(infoCache.getObjectInfo(objectSpec), dis);
		}
		catch(IOException e) {
			return SpiException.unhandled(e);
		}
		finally {
			reportUnusedBytes(dis);
		}
	}

	protected ServerRequest createInstanceRelationshipsReq(
	                              ITypeSpecifier fromType, ITypeSpecifier toType,
	                              int maxRelations, long stopAt, int maxMillis)
	{
		ServerRequest req = new ServerRequest(
				RequestType.REQ_INSTANCE_RELATIONSHIP_R26);
		req.addArgument(resolver.resolve(fromType));
		req.addArgument(resolver.resolve(toType));
		req.addArgument(maxRelations);
		// stopAt is mapped so that a negative value becomes 0, zero becomes -1, and a positive
		// value is kept.
		req.addArgument(stopAt < 0 ? 0 : stopAt == 0 ? -1 : stopAt);
		// maxMillis becomes 0 when negative; otherwise it becomes whole seconds rounded to the
		// nearest, with a minimum of 1. For example, 1499 ms gives (1499+500)/1000 = 1, 1500 gives
		// 2, and 0 gives 1.
		req.addArgument(maxMillis < 0 ? 0 : Math.max(1, (maxMillis + 500) / 1000));
		return req;
	}
	
	@Override
	public IResult<IFieldValue[]> getFieldValues(IObjectSpecifier objectSpec)
	{
		// ID and garbage-collection problems found before sending are returned as an
		// ExceptionResult instead of being thrown.
		try {
			checkSpecValidity (objectSpec);
		} catch (NoSuchIdException e) {
			return new ExceptionResult<IFieldValue[]> (e);
		} catch (GarbageCollectedException e) {
			return new ExceptionResult<IFieldValue[]> (e);
		}
		
		ServerRequest req = new ServerRequest(RequestType.REQ_FIELD_VALUES_R26);
		req.addArgument(objectSpec);
		return channel.postRequest(req, new DelayedResult<IFieldValue[]>()
		{
			@Override
			protected IFieldValue[] parseResponse(DataInputStream dis)
			                            throws IOException, GarbageCollectedException,
			                                   SpiException
			{
				// With onlyStatics false, every field in the reply is returned.
				return parseFieldValues(dis, false);
			}
		});
	}

	@Override
	public IResult<IFieldValue[]> getStaticFields(IClassRef classRef)
	{
		// Static fields are read by requesting the field values of the class's object specifier
		// from getClassObjectSpec. A class missing from the cache, or one without that specifier,
		// throws UnsupportedOperationException instead of returning a result.
		IClassInfo classInfo = infoCache.getClassInfo(classRef.getClassId());
		IObjectSpecifier jlcSpec = (classInfo == null) ? null : classInfo.getClassObjectSpec();
		if (jlcSpec == null) {
			// TODO: Support this by having the EJSPI postpone processing of
			// the request until the class has been loaded by the JVM.
			throw new UnsupportedOperationException("Cannot find out for this class yet.");
		}
		ServerRequest req = new ServerRequest(RequestType.REQ_FIELD_VALUES_R26);
		req.addArgument(jlcSpec);
		return channel.postRequest(req, new DelayedResult<IFieldValue[]>()
		{
			@Override
			protected IFieldValue[] parseResponse(DataInputStream dis)
			                            throws IOException, GarbageCollectedException,
			                                   SpiException
			{
				// With onlyStatics true, parseFieldValues drops fields from the first one whose
				// declaring class passes isJlcClass onward.
				return parseFieldValues(dis, true);
			}
		});
	}

    @Override
	public IResult <IValue[]> getArrayData (
			IObjectSpecifier objectSpec, final int from, final int len) {
		try {
			checkSpecValidity (objectSpec);
		} catch (NoSuchIdException e) {
			return new ExceptionResult<IValue[]> (e);
		} catch (GarbageCollectedException e) {
			return new ExceptionResult<IValue[]> (e);
		}
		// Unlike the ID checks above, negative bounds throw immediately instead of being returned
		// as an ExceptionResult.
		if (from < 0 || len < 0) {
			throw new ArrayIndexOutOfBoundsException (
					"parameters from and len have to be >= 0");
		}
		
		ServerRequest req = new ServerRequest (RequestType.REQ_ARRAY_DATA_R26);
		req.addArgument (objectSpec);
		req.addArgument (from);
		req.addArgument (len);

		return channel.postRequest (req, new DelayedResult<IValue[]> () {
			@Override
            protected IValue[] parseResponse (DataInputStream dis)
					throws IOException, GarbageCollectedException, SpiException {
				// The reply must contain exactly len elements; any other count throws
				// ArrayIndexOutOfBoundsException.
				int count = dis.readInt ();
				if (count != len) {
					throw new ArrayIndexOutOfBoundsException ();
				}
				// One element type char covers the whole array. For 'L' and '[' each element is an
				// object ID plus class name; any other char is passed to readPrimitive to decode a
				// primitive of that type.
				char type = dis.readChar ();
				IValue[] vs = new IValue [count];
				for (int i = 0; i < count; i++) {
				    if ((type == 'L') || (type == '['))
				    {
					    vs [i] =
					    	factory.createReferenceValue (parseObjectAndClass (dis));
				    }
				    else {
						vs [i] = factory.createPrimitiveValue (readPrimitive (dis, type));
				    }
				}
				return vs;
            }
		});
	}

	@Override
    protected ServerRequest createEnableAllocTracesForClassReq (ITypeSpecifier type, int bufferSize, int interval) {
		ServerRequest req = new ServerRequest (RequestType.REQ_ENABLE_ALLOC_TRACE_R26);
		req.addArgument (resolver.resolve (type));
		req.addArgument (bufferSize);
		req.addArgument (interval);
		return req;
	}
	
	private IInstanceReferrers parseInstancePointingTo (IObjectInfo targetInfo,
			DataInputStream dis) throws IOException {
		int tag;

		// An empty reply yields null rather than an empty referrer set.
		if (dis.available() == 0) {
			return null;
		}
		
		ArrayList<IObjectInfo>  objectinfos   = new ArrayList<IObjectInfo>();
		ArrayList<IStaticField> staticfields  = new ArrayList<IStaticField>();
		ArrayList<IThreadRoot>  threadroots   = new ArrayList<IThreadRoot>();
		int globalHandles = 0;

		// Tagged records are read until tag -1. Tag -2 is an object with its class name; -3 is a
		// static field given as class name, field name and class ID; -4 is a thread root given as
		// thread name and method; -5 is a global handle, which is only counted. Any other tag
		// reads nothing further.
		while ((tag = dis.readInt ()) != -1) {
			switch (tag) {
			case -2: // next object information
			{
				int objectId = dis.readInt ();
				IClassInfo classInfo = parseClass (dis);
				objectinfos.add(factory.createObjectInfo(objectId, classInfo));
			}
			break;
			case -3: // static field
			{
				String className   = dis.readUTF();
				String fieldName   = dis.readUTF();
				int    classID     = dis.readInt();
				NameMappingCacheFactory.ClassInfoR26 classInfo = nameMapper.getOrCreateClassInfo(className);
				// The class object specifier is filled in only from the first static-field record
				// that names this class; later records leave the existing value.
				if (classInfo.getClassObjectSpec() == null) {
					classInfo.setClassObjectSpec(nameMapper.getObjectSpec(classID));
				}
				IStaticField sf =
				    factory.createStaticField(classInfo, fieldName, 0);
				staticfields.add(sf);
			}
			break;
			case -4: // thread roots
				String threadName = dis.readUTF();
				IMethodInfo method = parseMethodInfo(dis);
				threadroots.add(factory.createThreadRoot(threadName, method));
				break;
			case -5: // global handles
				globalHandles++;
				break;

			}
		}
		IObjectInfo[] ois = objectinfos.toArray(IObjectInfo.EMPTY_ARRAY);
		IStaticField[] staticFields = staticfields.toArray(IStaticField.EMPTY_ARRAY);
		IThreadRoot[] threadRoots = threadroots.toArray(IThreadRoot.EMPTY_ARRAY);
		return factory.createInstanceReferrers(
		         targetInfo, ois, staticFields, threadRoots, globalHandles);
	}

	@Override
    protected ITrace[] parseAllocTraces (DataInputStream dis)
            throws IOException, GarbageCollectedException, SpiException
    {
		// The layout is a trace count, then for each trace an allocation count and a frame count,
		// followed by frames of method info, source file name and line number. An empty reply
		// yields null.
		if (dis.available () == 0) {
			return null;
		}

		int numTraces = dis.readInt ();
		List<ITrace> traces = new ArrayList<ITrace> ();
		for (int i = 0; i < numTraces; i++) {
			int count = dis.readInt ();
			int numFrames = dis.readInt ();
			List<ILocation> locs = new ArrayList<ILocation> ();
			for (int j = 0; j < numFrames; j++) {
				IMethodInfo methodInfo = parseMethodInfo (dis);
				String srcFileName = dis.readUTF ();
				// The source file name is a hack to avoid adding more complexity
				// to the load/retrieve framework for class meta information.
				// In reality, the class' meta info must be retrieved and at
				// a later point, the information from this call might be retrieved
				// using that class meta info.
				IClassInfo classInfo = methodInfo.getDeclaringClassInfo();
				// The source file name is stored on the declaring class only when that class is a
				// ClassInfoR26; other class info types ignore it.
				if (srcFileName != null              &&
				    classInfo instanceof NameMappingCacheFactory.ClassInfoR26)
				{
					((NameMappingCacheFactory.ClassInfoR26) classInfo).setSourceFileName(srcFileName);
				}
				int line = dis.readInt ();
				locs.add (factory.createLocation (methodInfo, line));
			}
			traces.add (factory.createTrace (count,
			        locs.toArray (new ILocation [locs.size ()])));
		}
		return traces.toArray (new ITrace [traces.size ()]);
    }

	@Override
    protected IFieldValue[] parseFieldValues (DataInputStream dis, boolean onlyStatics)
            throws IOException, GarbageCollectedException, SpiException
    {
		// An empty reply yields null rather than an empty array.
		if (dis.available () == 0) {
			return null;
		}
		IFieldInfo fieldInfo;
		// The flags differ only while reading static fields. After the first field whose declaring
		// class passes isJlcClass, UNKNOWN_MODIFIERS is used.
		int modifiers = onlyStatics ? 0x470F : IAccessibleInfo.UNKNOWN_MODIFIERS;
		// Once set, this flag is never cleared, so the isJlcClass check runs only until the first
		// match and all later fields keep UNKNOWN_MODIFIERS.
		boolean seenJlc = false;
		int count = dis.readInt ();
  		List<IFieldValue> fieldVals = new ArrayList<IFieldValue>();
		for (int i = 0; i < count; i++) {
			fieldInfo = parseFieldInfo(dis, modifiers);
			if (!seenJlc && isJlcClass(fieldInfo.getDeclaringClassInfo())) {
				seenJlc = true;
				modifiers = IAccessibleInfo.UNKNOWN_MODIFIERS;
				// The field info is rebuilt because the first parse used the earlier modifiers.
				fieldInfo = factory.createFieldInfo(
				         fieldInfo.getDeclaringClassInfo(), fieldInfo.getName(), modifiers);
			}
			char type = dis.readChar ();
			
			IFieldValue fieldVal;
			if (type == 'L' || type == '[') {
				fieldVal = factory.createReferenceFieldValue(
				             fieldInfo, parseObjectAndClass(dis));
			}
			else { // Primitive type.
				fieldVal = factory.createPrimitiveFieldValue(
				             fieldInfo, readPrimitive(dis, type));
			}
			// Every field is still parsed so that the stream stays aligned. With onlyStatics true,
			// given five fields where the third is the first to pass isJlcClass, only the first
			// two are returned.
			if (!onlyStatics || !seenJlc) {
				fieldVals.add(fieldVal);
			}
		}
		return fieldVals.toArray(IFieldValue.EMPTY_ARRAY);
    }
	
	/**
	 * The class name and field name are read from the stream, but the modifiers come from the
	 * caller.
	 */
	private IFieldInfo parseFieldInfo(DataInputStream dis, int modifiers)
	                       throws IOException
	{
		IClassInfo classInfo = parseClass(dis);
		String fname = dis.readUTF();
		return factory.createFieldInfo(classInfo, fname, modifiers);
		// TODO: It would be nice (for memory and performance reasons)
		// if the IFieldInfo could be stored in the IFieldValue.
	}
	
	@Override
    protected IMethodInfo parseMethodInfo (DataInputStream dis) throws IOException {
		IClassInfo declaringClassInfo = parseClass (dis);
		String name = dis.readUTF ();
		String descriptor = dis.readUTF ();
		// Method information's modifiers are hopelessly wrong right now - assume 'not a constructor'. :(
		return factory.createMethodInfo(
		         declaringClassInfo, name, descriptor, IAccessibleInfo.UNKNOWN_MODIFIERS);
    }

	@Override
    protected IObjectInfo parseObject (DataInputStream dis) throws IOException {
		return parseObject(dis, unfetchedClassInfo);
    }

	@Override
    protected IObjectInfo parseObject (DataInputStream dis, IClassInfo classInfo) throws IOException {
		
		IObjectSpecifier objectSpec = parseObjectSpec(dis);
		if (objectSpec != null && !(objectSpec instanceof IObjectInfo)) {
			return factory.createObjectInfo(objectSpec.getObjectId(), classInfo);
		}
		return (IObjectInfo) objectSpec;
    }

	@Override
    protected IObjectSpecifier parseObjectSpec (DataInputStream dis) throws IOException {
	    int objectId = dis.readInt ();
	    return infoCache.getObjectSpec(objectId);
    }
	
	@Override
	public IResult<IObjectInfo> getObjectInfo(final IObjectSpecifier objectSpec)
	{
		return new KnownResult<IObjectInfo>(infoCache.getObjectInfo(objectSpec.getObjectId()));
	}

	/**
	 * The class name is read even when the ID is OBJECT_ID_NULL, so the stream stays aligned for
	 * the next value.
	 */
	protected IObjectInfo parseObjectAndClass (DataInputStream dis) throws IOException, SpiException {
		int objectId = dis.readInt ();
		IClassInfo classInfo = parseClass (dis);
		if (objectId == OBJECT_ID_NULL) {
			return null;
		}
		return getObjectInfo (objectId, classInfo);
	}

    /**
     * Cached info takes priority. Otherwise an array class needs an extra getArrayLength call so
     * its info can carry a length, and a GarbageCollectedException from that call is routed
     * through SpiException.unhandled; a non-array is built from ID and class alone.
     */
    private IObjectInfo getObjectInfo(int objectId, IClassInfo classInfo)
	                      throws SpiException
    {
		IObjectInfo info = infoCache.getObjectInfo(objectId);
		if (info != null) {
			return info;
		}
		if (classInfo.isArrayClass ()) {
			int len;
			
			try {
				len = getArrayLength (infoCache.getObjectSpec (objectId));
			} catch (GarbageCollectedException e) {
				return SpiException.unhandled(e);
			}
			
			return factory.createArrayInfo (objectId, classInfo, len);
		} else {
			return factory.createObjectInfo (objectId, classInfo);
		}
    }

	@Override
    protected IClassInfo parseClass (DataInputStream dis) throws IOException {
	    String refType = dis.readUTF ();
	    return nameMapper.getOrCreateClassInfo (refType);
    }

	@Override
    protected IClassRef parseClassRef (DataInputStream dis) throws IOException, SpiException {
	    return parseClass (dis);
    }
	
	@Override
	public IClassInfo getClassInfo(IClassRef classRef)
	                  throws GarbageCollectedException, SpiException
	{
		return infoCache.getClassInfo(classRef.getClassId());
	}

    @Override
    public ITruncatable<IRelationshipInfo> getInstanceRelationships(
                                               ITypeSpecifier fromType,
                                               ITypeSpecifier toType,
                                               int maxRelations, long stopAt,
                                               int maxMillis)
                                               throws OperationException, SpiException
    {
		ServerRequest req =
		    createInstanceRelationshipsReq(fromType, toType, maxRelations,
		                                   stopAt, maxMillis);
		ServerResponse resp = channel.postRequestAndWait(req);
		DataInputStream dis = resp.createDataInputStream();
		try {
			return parseInstanceRelationsships(dis, fromType);
		}
		catch(IOException e) {
			return SpiException.unhandled(e);
		}
		finally {
			reportUnusedBytes(dis);
		}
    }
    
	/**
	 * The reply is a timeout flag followed by pairs of object ID and long keep-alive size, ending
	 * at ID -1. Every object gets the class info resolved from fromType, and a set flag marks the
	 * result with Reason.TIMEOUT. An empty reply yields null.
	 */
	protected ITruncatable<IRelationshipInfo> parseInstanceRelationsships(
		DataInputStream dis, ITypeSpecifier fromType) throws IOException
	{

		if (dis.available() == 0) {
			return null;
		}

		boolean timedout = dis.readBoolean ();
	
		IClassInfo fromClassInfo = fromType.select (classInfoResolver);

		ArrayList<IRelationshipInfo> ar = new ArrayList<IRelationshipInfo>();
		int fromId;
		while ((fromId = dis.readInt()) != -1) {
			long keepalive_size = dis.readLong();
			IRelationshipInfo rel =
				factory.createRelationshipInfo(
					factory.createObjectInfo (fromId, fromClassInfo),
					keepalive_size);
			ar.add(rel);
		}
		final IRelationshipInfo []ris = 
			ar.toArray(new IRelationshipInfo[ar.size()]);

		return new KnownTruncatable<IRelationshipInfo>
			(ris, timedout ? ITruncatable.Reason.TIMEOUT : null);
	}

	/** {@inheritDoc} */
	@Override
	public IResult<LimitedNumber> getKeepAliveSizeOf(IObjectSpecifier objectSpec,
	                                                 final long stopAt)
	{
		ServerRequest req = new ServerRequest
		    (RequestType.REQ_KEEP_ALIVE_SIZE_R26);
		req.addArgument(objectSpec);
		// stopAt is sent as 0 when negative, 1 when zero, and unchanged when positive.
		req.addArgument(stopAt < 0 ? 0 : stopAt == 0 ? 1 : stopAt);
		return channel.postRequest(req, new DelayedResult<LimitedNumber>()
			{
				@Override
				protected LimitedNumber parseResponse(final DataInputStream dis)
				throws IOException, GarbageCollectedException, SpiException
				{
					long size = dis.readLong();
					// The result is marked as limited when stopAt is not negative and the size
					// reached it. For example, stopAt 1000 with size 1000 is limited, while stopAt
					// -5 never is.
					return new LimitedNumber(size, stopAt >= 0 && size >= stopAt);
				}
			});
	}
}
