/*
 * Client side of a memory-leak inspection protocol at version 3.17. It builds ServerRequest
 * messages, posts them over the inherited CommunicationChannel and decodes each DataInputStream
 * reply into info objects made by a caching factory. Type specifiers become int arrays of class
 * IDs through ClassIdResolver before they are sent, and ClassInfoResolver turns class references
 * into IClassInfo. Reply decoding rests on parseObjectSpec and parseClassRef, which read one int
 * that is a plain ID, a tag for an inline verbose structure, the null ID, or -1 as an end marker.
 * One InfoCachingFactory serves as both factory and infoCache, so IDs are looked up in it before
 * any server round trip, and jlcClassInfo is guarded by infoCache's monitor.
 */
package com.lansatra.memleak.mlp;

import com.lansatra.memleak.Feature;
import com.lansatra.memleak.GarbageCollectedException;
import com.lansatra.memleak.IArrayInfo;
import com.lansatra.memleak.IArraySizeInfo;
import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.IClassRef;
import com.lansatra.memleak.IFieldInfo;
import com.lansatra.memleak.IFieldValue;
import com.lansatra.memleak.IInstanceReferrers;
import com.lansatra.memleak.ILocation;
import com.lansatra.memleak.IMethodInfo;
import com.lansatra.memleak.INamedType;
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
import com.lansatra.memleak.MemLeakException;
import com.lansatra.memleak.OperationException;
import com.lansatra.memleak.Policy;
import com.lansatra.memleak.spi.NoSuchIdException;
import com.lansatra.memleak.spi.NotAnArrayException;
import com.lansatra.memleak.spi.SpiException;
import com.lansatra.memleak.util.TypeSpecifierHelper;
import com.lansatra.memleak.value.ExceptionResult;
import com.lansatra.memleak.value.KnownResult;
import com.lansatra.memleak.value.KnownTruncatable;
import com.lansatra.memleak.value.ValueFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

/**
 * Overrides the request builders and reply parsers of AbstractMemLeak with the R28 request types,
 * and defers to the superclass where a request is unsupported, as getPathPointingTo does.
 */
public class MemLeakR28 extends AbstractMemLeak {

    /**
     * Together with the next constant, this is the one protocol version that supportsMlpVersion
     * accepts.
     */
    private static final int MAJOR_MLP_VERSION = 3;
    private static final int MINOR_DEV_MLP_VERSION = 17;

    /**
     * Accepts only the exact pair 3 and 17; for example (3, 16) and (4, 17) both return false, so
     * no range of versions is accepted.
     */
    protected static boolean supportsMlpVersion(int major, int minor) {
        if (major == MAJOR_MLP_VERSION && minor == MINOR_DEV_MLP_VERSION) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps each kind of type specifier to the server's class IDs. An ID, or a name given with IDs,
     * is passed through without a request, while a bare name costs a blocking REQ_GET_CLASSES
     * round trip.
     */
    private class ClassIdResolver implements ITypeResolver<int[]> {
        public int[] resolve(ITypeSpecifier type) {
            // type.select calls back into one of the with* methods below, depending on what the
            // specifier carries.
            return type.select(this);
        }

        public int[] withClassID(int id) {
            return new int[] {id};
        }

        /**
         * On an IO or execution failure the error is logged and an empty array comes back. For
         * callers this looks like "no class loaded": createEnableAllocTracesForClassReq then
         * throws NoSuchIdException, and addIDArrayArgument sends a count of zero.
         */
        public int[] withClassName(String className) {
            try {
                return (new GetClassesR28(className)).get();
            } catch (IOException e) {
                MlpUtil.log(e);
            } catch (ExecutionException e) {
                MlpUtil.log(e);
            }
            return new int[0];
        }

        public int[] withClassNameAndID(String className, int id) {
            return new int[] {id};
        }

        /**
         * Returns the caller's array itself, so the resolved IDs and the specifier's IDs are the
         * same array object.
         */
        public int[] withClassNameAndIDs(String className, int... ids) {
            return ids;
        }
    }

    /**
     * Turns class references into full class info for getInstances. A failed lookup gives null
     * rather than an exception, and getInstances turns that null into a GarbageCollectedException.
     */
    private class ClassInfoResolver implements ITypeResolver<IClassInfo> {
        public IClassInfo withClassID(int id) {
            try {
                return getClassInfo(id);
            } catch (GarbageCollectedException e) {
                MlpUtil.log(e);
            } catch (SpiException e) {
                MlpUtil.log(e);
            }
            return null;
        }

        public IClassInfo withClassName(String className) {
            try {
                return withClassNameAndIDs(className, (new GetClassesR28(className)).get());
            } catch (ExecutionException e) {
                MlpUtil.log(e);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Returns cached info if there is any. Otherwise it builds a placeholder without
         * contacting the server: zero modifiers, -1 for both field counts, and null source file
         * and loader spec.
         */
        public IClassInfo withClassNameAndID(String className, int id) {
            IClassInfo info = infoCache.getClassInfo(id);
            if (info != null) {
                return info;
            }
            return factory.createClassInfo(id, className, 0, -1, -1, null, null);
        }

        /**
         * Returns the first cached info among the IDs, in array order. ids must be non-empty,
         * because the placeholder built when nothing is cached takes ids[0] as its ID.
         */
        public IClassInfo withClassNameAndIDs(String className, int... ids) {
            for (int id : ids) {
                IClassInfo info = infoCache.getClassInfo(id);
                if (info != null) {
                    return info;
                }
            }
            return factory.createClassInfo(ids[0], className, 0, -1, -1, null, null);
        }
    }

    /**
     * The order matters here. The factory and cache must exist before the verbosity request and
     * the java/lang/Class lookup, because both parse replies through them.
     */
    public MemLeakR28(CommunicationChannel channel, int port) throws SpiException {
        super(channel, port);
        InfoCachingFactory cacheFactory = new InfoCachingFactory(new ValueFactory(this));
        // The same InfoCachingFactory instance is stored both as factory and as infoCache, so
        // everything the factory creates can later be found by ID.
        this.factory = cacheFactory;
        this.infoCache = cacheFactory;
        this.classInfoResolver = new ClassInfoResolver();
        enabledRequests = null;
        // A failed verbosity negotiation is only reported on stderr; construction still completes.
        if (!setVerboseMLP(MlpVerbosity.NEW, MlpVerbosity.NEW, MlpVerbosity.NEW)) {
            System.err.println("Verbosity failed");
        }
        // This runs last because findJavaLangClass posts a request and parses the reply with the
        // factory and cache set just above.
        jlcClassInfo = findJavaLangClass();
    }

    /**
     * Looks up lazily the class info used as the type of Class objects. It holds infoCache's
     * monitor, so it does not interleave with deleteAllObjectIds resetting the field. A class
     * whose loader spec is null (the bootstrap loader) is preferred.
     */
    protected IClassInfo findJavaLangClass() {
        synchronized (infoCache) {
            if (jlcClassInfo == null) {
                IClassInfo candidate = null;
                ServerRequest req = new ServerRequest(RequestType.REQ_GET_CLASSES);
                try {
                    req.addArgument(IClassInfo.CLASS_TYPE_NAME);
                    // Asks for ALL verbosity on classes for this request, so class entries can
                    // arrive with metadata as IClassInfo. The loop below needs that to check the
                    // loader spec.
                    req.addVerbosity(MlpVerbosity.NEW, MlpVerbosity.ALL, MlpVerbosity.NEW);
                    ServerResponse resp = channel.postRequestAndWait(req);
                    DataInputStream dis = resp.createDataInputStream();

                    int n = dis.readInt();
                    // Several loaders can each define a class of this name, so a count other than
                    // one only logs a warning.
                    if (n != 1) {
                        MlpUtil.logger()
                               .warning("Warning: Found " + n + " classes named " + IClassInfo.CLASS_TYPE_NAME + '!');
                    }
                    for (int i = 0; i < n; i++) {
                        IClassRef classRef = parseClassRef(dis);
                        if (classRef instanceof IClassInfo) {
                            candidate = (IClassInfo) classRef;
                            if (candidate.getClassLoaderSpec() == null) {
                                // The bootstrap candidate is cached and returned at once, and any
                                // later entries are left unread in the stream.
                                return jlcClassInfo = candidate;
                            }
                        }
                    }
                } catch (IOException e) {
                    MlpUtil.log(e);
                } catch (MemLeakException e) {
                    MlpUtil.log(e);
                }
                MlpUtil.logger()
                       .warning("Error: Found no java/lang/Class class loaded by the bootstrap class loader!");

                // Falls back to the last IClassInfo seen, or null if there was none. A null result
                // leaves the field unset, so the next call repeats the query.
                jlcClassInfo = candidate;

            }

            return jlcClassInfo;
        }
    }

    /**
     * Reports true only if the server echoes back the same three verbosity ordinals, in the order
     * objects, classes, loaders. It reports false if the request is unsupported or any echoed
     * value differs. IO failures are passed to SpiException.unhandled.
     */
    public boolean setVerboseMLP(MlpVerbosity objects, MlpVerbosity classes, MlpVerbosity classLoaders)
                                                                                                       throws SpiException {

        try {
            if (!supportsRequest(RequestType.REQ_SET_AND_GET_PROTOCOL_VERBOSITY)) {
                return false;
            }

            ServerRequest req = new ServerRequest(RequestType.REQ_SET_AND_GET_PROTOCOL_VERBOSITY);
            req.addVerbosity(objects, classes, classLoaders);
            ServerResponse resp = channel.postRequestAndWait(req);
            DataInputStream dis = resp.createDataInputStream();

            if (dis.readInt() != objects.ordinal()) {
                return false;
            }
            if (dis.readInt() != classes.ordinal()) {
                return false;
            }
            if (dis.readInt() != classLoaders.ordinal()) {
                return false;
            }
        } catch (IOException e) {
            return SpiException.unhandled(e);
        }
        return true;
    }

    @Override
    protected void initFeatures(EnumSet<Feature> features, EnumSet<RequestType> requests) {
        super.initFeatures(features, requests);
        if (requests.contains(RequestType.REQ_HEAP_HISTOGRAM_R28)
            && requests.contains(RequestType.REQ_SET_TREND_ENABLED)
            && requests.contains(RequestType.REQ_IS_TREND_ENABLED)) {
            features.add(Feature.TREND_ANALYSIS);
        }

        if (requests.contains(RequestType.REQ_ENABLE_ALLOC_TRACE_R28)
            && requests.contains(RequestType.REQ_DISABLE_ALLOC_TRACE)
            && requests.contains(RequestType.REQ_IS_ALLOC_TRACE_ENABLED)
            && requests.contains(RequestType.REQ_SET_ALLOC_TRACE_FREQ)
            && requests.contains(RequestType.REQ_GET_ALLOC_TRACE_FREQ)
            && requests.contains(RequestType.REQ_POLL_ALLOC_TRACES)) {
            features.add(Feature.ALLOCATION_TRACES);
        }
        if (requests.contains(RequestType.REQ_DELETE_OBJIDS_R28)) {
            features.add(Feature.DELETE_OBJECT_ID);
        }
        if (requests.contains(RequestType.REQ_DELETE_ALL_OBJIDS)) {
            features.add(Feature.DELETE_ALL_OBJECT_IDS);
        }
        if (requests.contains(RequestType.REQ_PATHS_TO_ROOT)) {
            features.add(Feature.INSTANCE_PATHS_TO_ROOT);
        }
        if (requests.contains(RequestType.REQ_INSTANCES_OF)) {
            features.add(Feature.INSTANCES_OF_TYPE);
        }
        if (requests.contains(RequestType.REQ_GET_CLASSES)) {
            features.add(Feature.CLASS_IDS);
            // This matches getObjectInfo and getObjectInfoBlocking, which treat an ID found in the
            // class cache as the ID of that class's Class object.
            features.add(Feature.CLASS_IDS_ARE_OBJECT_IDS);
        }
        if (requests.contains(RequestType.REQ_GET_OBJECT_META_DATA)
            && requests.contains(RequestType.REQ_GET_CLASS_META_DATA)) {
            features.add(Feature.CLASS_NAME_OF_OBJECT);
        }
        if (requests.contains(RequestType.REQ_GET_CLASS_META_DATA)) {
            features.add(Feature.CLASS_LOADERS);
        }
        // These two are added unconditionally, because parseFieldInfo and parseMethodInfo read a
        // modifiers int for every field and method.
        features.add(Feature.FIELD_MODIFIERS);
        features.add(Feature.METHOD_MODIFIERS);
        if (requests.contains(RequestType.REQ_SET_AND_GET_PROTOCOL_VERBOSITY)) {
            features.add(Feature.CLASS_MODIFIERS);
        }

        // Typed server exceptions are tied to whether REQ_GET_DISCARDED is supported, not to a
        // separate request.
        if (requests.contains(RequestType.REQ_GET_DISCARDED)) {
            features.add(Feature.TYPED_SERVER_EXCEPTIONS);
        }
    }

    /**
     * Filled once by getRequestRevisions and indexed by RequestType ordinal, with 0 for any
     * request the server did not list.
     */
    private int[]        requestRevisions;
    /**
     * Guarded by infoCache's monitor. deleteAllObjectIds sets it to null so that the next
     * findJavaLangClass queries the server again.
     */
    private IClassInfo   jlcClassInfo;
    private final ClassIdResolver resolver = new ClassIdResolver();

    /**
     * The reply is a list of (request number, revision) int pairs that ends at request number 0.
     * For example, the ints 12, 2, 0 store 2 at the ordinal of RequestType.get(12). If
     * REQ_GET_BEHAVIORAL_REVISIONS is unsupported, the array stays all zero and is still cached.
     */
    protected int[] getRequestRevisions() throws SpiException {
        if (requestRevisions == null) {
            int[] revs = new int[RequestType.values().length];
            try {
                if (supportsRequest(RequestType.REQ_GET_BEHAVIORAL_REVISIONS)) {
                    ServerRequest req = new ServerRequest(RequestType.REQ_GET_BEHAVIORAL_REVISIONS);
                    ServerResponse resp = channel.postRequestAndWait(req);
                    DataInputStream in = resp.createDataInputStream();
                    while (true) {
                        int reqNo = in.readInt();
                        if (reqNo == 0) {
                            break;
                        }
                        revs[RequestType.get(reqNo).ordinal()] = in.readInt();
                    }
                }
            } catch (IOException e) {
                return SpiException.unhandled(e);
            }
            requestRevisions = revs;
        }
        return requestRevisions;
    }

    @Override
    public Object getMetaData(Object key) throws SpiException {
        // Only the request-revisions key is answered here; every other key goes to the superclass.
        if (META_MLP_REQUEST_REVISIONS.equals(key)) {
            return getRequestRevisions();
        }
        return super.getMetaData(key);
    }

    @Override
    protected ServerRequest createHeapHistogramReq() {
        return new ServerRequest(RequestType.REQ_HEAP_HISTOGRAM_R28);
    }

    @Override
    protected ServerRequest createTypesPointingToReq(ITypeSpecifier type) {
        // Every resolved class ID is sent as one count-prefixed array, so a name that maps to
        // several loaded classes covers all of them.
        int[] typeIDs = resolver.resolve(type);
        ServerRequest req = new ServerRequest(RequestType.REQ_TYPES_POINTING_TO_R28);
        addIDArrayArgument(req, typeIDs);
        return req;
    }

    /**
     * Writes the count and then each ID; for example {7, 9} becomes the arguments 2, 7, 9, and an
     * empty array becomes a single 0.
     */
    private void addIDArrayArgument(ServerRequest req, int[] ids) {
        req.addArgument(ids.length);
        for (int id : ids) {
            req.addArgument(id);
        }
    }

    @Override
    public ITruncatable<IArraySizeInfo> getLargestArrays(ITypeSpecifier type) {
        try {
        	// The constructor rejects a named non-array type before anything is sent.
        	return (new LargestArrayR28(type)).send();
        } catch (NotAnArrayException e) {
			// The rejection becomes an empty result that carries the exception as its truncation
			// reason, instead of being thrown.
			return new KnownTruncatable<IArraySizeInfo>(IArraySizeInfo.EMPTY_ARRAY, e);
        }
    }

    @Override
    public IInstanceReferrers getInstancesPointingTo(IObjectSpecifier objectSpec, Policy policy)
                                                                                                throws GarbageCollectedException,
                                                                                                SpiException {
        // Posts the request and blocks for the reply. A collected target marks its cached info
        // discarded before the exception propagates.
        ServerRequest req = new ServerRequest(RequestType.REQ_INSTANCES_POINTING_TO_R28);
        req.addArgument(objectSpec);
        ServerResponse resp = channel.postRequestAndWait(req);
        DataInputStream dis = getInputStreamHandlingDiscarded(resp, objectSpec);
        try {
            return parseInstancePointingTo(dis);
        } catch (IOException e) {
            return SpiException.unhandled(e);
        } finally {
            // Runs after both a successful and a failed parse, so bytes left unread are always
            // reported.
            reportUnusedBytes(dis);
        }
    }

    /**
     * Creates the inspect stream for a reply. If the server reports the object as collected, any
     * cached info for it is marked discarded, and the same exception is rethrown so the caller
     * still sees it.
     */
    protected DataInputStream getInputStreamHandlingDiscarded(ServerResponse response, IObjectSpecifier objectSpec)
                                                                                                                   throws GarbageCollectedException,
                                                                                                                   SpiException {
        try {
            return response.createInspectStream();
        } catch (GarbageCollectedException e) {
            tryMarkDiscarded(objectSpec);
            throw e;
        }
    }

    /**
     * Behaves exactly like getInputStreamHandlingDiscarded: it marks the cached info discarded,
     * then rethrows.
     */
    protected DataInputStream getInspectStreamHandlingDiscarded(ServerResponse response, IObjectSpecifier objectSpec)
                                                                                                                     throws GarbageCollectedException,
                                                                                                                     SpiException {
        try {
            return response.createInspectStream();
        } catch (GarbageCollectedException e) {
            tryMarkDiscarded(objectSpec);
            throw e;
        }
    }

    /**
     * Only info already in the cache is marked; an unknown specifier is left alone and no request
     * is made.
     */
    protected void tryMarkDiscarded(IObjectSpecifier objectSpec) {
        IObjectInfo objectInfo = infoCache.getObjectInfo(objectSpec);
        if (objectInfo != null) {
            factory.markDiscarded(objectInfo);
        }
    }

    /**
     * Reads one block: a target specifier, then tagged referrer entries until a -1 tag. A null
     * return means no block: either the stream is exhausted or the target is the -1 marker.
     * getPathPointingTo relies on that to stop.
     */
    protected IInstanceReferrers parseInstancePointingTo(DataInputStream dis)
                                                                             throws IOException,
                                                                             GarbageCollectedException,
                                                                             SpiException {
        if (dis.available() == 0) {
            return null;
        }

        IObjectSpecifier targetSpec = parseObjectSpec(dis);
        if (targetSpec == INVALID_OBJECT_INFO) {
        	return null;
        }
        ArrayList<IObjectInfo> objectinfos = new ArrayList<IObjectInfo>();
        ArrayList<IStaticField> staticfields = new ArrayList<IStaticField>();
        ArrayList<IThreadRoot> threadroots = new ArrayList<IThreadRoot>();
        int globalHandles = 0;

        int tag;
        while ((tag = dis.readInt()) != -1) {
            // A referrer whose class was collected while parsing is logged and skipped, and the
            // loop goes on with the next tag.
            try {
                switch (tag) {
                    case ReplyTag.TAG_OBJECT: // Object_Info
                        objectinfos.add(parseObject(dis));
                        break;
                    case ReplyTag.TAG_STATIC_FIELD: // Static_Field
                        IFieldInfo fi = parseFieldInfo(dis);
                        // A static field referrer is rebuilt from the parsed field info's
                        // declaring class, name and modifiers.
                        IStaticField sf = factory.createStaticField(fi.getDeclaringClassInfo(), fi.getName(),
                                                                   fi.getModifiers());
                        staticfields.add(sf);
                        break;
                    case ReplyTag.TAG_THREAD_ROOT: // ThreadRoot
                        String threadName = dis.readUTF();
                        IMethodInfo method = parseMethodInfo(dis);
                        threadroots.add(factory.createThreadRoot(threadName, method));
                        break;
                    case ReplyTag.TAG_GLOBAL_ROOT: //Global Handle
                        // Global handle roots carry no payload here; only their number is kept.
                        globalHandles++;
                        break;
                    default:
                        // An unknown tag reports its four bytes as ignored and reads nothing more,
                        // so the next int is taken as a tag.
                        reportIgnoredBytes(4);
                        break;
                }
            } catch (GarbageCollectedException e) {
                MlpUtil.logger()
                       .log(Level.WARNING, "Skipped GCd instance referrer of type " + tag,
                            e);
            }
        }
        // The target is expanded after the entries are read, which may block on a metadata request
        // if it is not cached.
        IObjectInfo targetInfo = getObjectInfoBlocking(targetSpec.getObjectId());
        IObjectInfo[] ois = objectinfos.toArray(IObjectInfo.EMPTY_ARRAY);
        IStaticField[] staticFields = staticfields.toArray(IStaticField.EMPTY_ARRAY);
        IThreadRoot[] threadRoots = threadroots.toArray(IThreadRoot.EMPTY_ARRAY);
        return factory.createInstanceReferrers(targetInfo, ois, staticFields, threadRoots, globalHandles);
    }

    @Override
    public ITruncatable<IInstanceReferrers> getPathPointingTo(IObjectSpecifier objectSpec, int maxDepth, int maxMillis)
                                                                                                                       throws GarbageCollectedException,
                                                                                                                       OperationException,
                                                                                                                       SpiException {
        // Each block in the reply is one node of the path, read until parseInstancePointingTo
        // returns null. The truncation reason comes from the response flags. Servers without
        // REQ_PATHS_TO_ROOT go to the superclass.
        if (supportsRequest(RequestType.REQ_PATHS_TO_ROOT)) {
            ArrayList<IInstanceReferrers> path = new ArrayList<IInstanceReferrers>();
            ServerRequest req = new ServerRequest(RequestType.REQ_PATHS_TO_ROOT);
            req.addArgument(objectSpec);
            req.addArgument(maxDepth);
            req.addArgument(maxMillis);
            ServerResponse resp = channel.postRequestAndWait(req);
            DataInputStream dis = getInputStreamHandlingDiscarded(resp, objectSpec);
            try {
                while (true) {
                    try {
                        IInstanceReferrers iref = parseInstancePointingTo(dis);
                        if (iref == null) {
                            break;
                        }
                        path.add(iref);
                    } catch (GarbageCollectedException e) {
                        // A node whose target was collected is dropped, and reading continues with
                        // the next block.
                        MlpUtil.logger().log(Level.WARNING, "Skipped GCd path target node", e);
                    }
                }
            } catch (IOException e) {
                return SpiException.unhandled(e);
            }
            return new KnownTruncatable<IInstanceReferrers>(
                    path.toArray(IInstanceReferrers.EMPTY_ARRAY),
                    resp.getFlagsAsReason());
        }
        return super.getPathPointingTo(objectSpec, maxDepth, maxMillis);
    }

    @Override
    public ITruncatable<IRelationshipInfo> getInstanceRelationships(ITypeSpecifier fromType, ITypeSpecifier toType,
                                                                   int maxRelations, long stopAt, int maxMillis) throws OperationException, SpiException {
        // Both type specifiers are resolved before the request is built, and a bare class name
        // costs a blocking lookup each time.
        int[] fromIDs = resolver.resolve(fromType);
        int[] toIDs = resolver.resolve(toType);
        return (new GetInstanceRelationshipsR28(fromIDs, toIDs, maxRelations, stopAt, maxMillis)).send();
    }

    @Override
    public IResult<LimitedNumber> getKeepAliveSizeOf(IObjectSpecifier objectSpec, final long stopAt) {
        ServerRequest req = new ServerRequest(RequestType.REQ_KEEP_ALIVE_SIZE_R28);
        req.addArgument(objectSpec);
        req.addArgument(stopAt);
        return channel.postRequest(req, new DelayedResult<LimitedNumber>(){
            @Override
            protected LimitedNumber parseResponse(DataInputStream dis) throws IOException,
                                                                             GarbageCollectedException,
                                                                             SpiException {
                long size = dis.readLong();
                return new LimitedNumber(size, stopAt >= 0 && size >= stopAt);
            }
        });
    }

    @Override
    public IResult<IFieldValue[]> getFieldValues(IObjectSpecifier objectSpec) {
        try {
            checkSpecValidity(objectSpec);
        } catch (NoSuchIdException e) {
            return new ExceptionResult<IFieldValue[]>(e);
        } catch (GarbageCollectedException e) {
            return new ExceptionResult<IFieldValue[]>(e);
        }
        ServerRequest req = new ServerRequest(RequestType.REQ_FIELD_VALUES_R28);
        req.addArgument(objectSpec);
        return channel.postRequest(req, new DelayedResult<IFieldValue[]>(){
            @Override
            protected IFieldValue[] parseResponse(DataInputStream dis) throws IOException,
                                                                             GarbageCollectedException,
                                                                             SpiException {
                return parseFieldValues(dis, false);
            }
        });
    }

    @Override
    public IResult<IFieldValue[]> getStaticFields(IClassRef classRef) {
        ServerRequest req = new ServerRequest(RequestType.REQ_FIELD_VALUES_R28);
        req.addArgument(classRef.getClassId());
        return channel.postRequest(req, new DelayedResult<IFieldValue[]>(){
            @Override
            protected IFieldValue[] parseResponse(DataInputStream dis) throws IOException,
                                                                             GarbageCollectedException,
                                                                             SpiException {
                return parseFieldValues(dis, true);
            }
        });
    }

    @Override
    public IResult<IValue[]> getArrayData(IObjectSpecifier objectSpec, int from, int len) {
        try {
            checkSpecValidity(objectSpec);
        } catch (NoSuchIdException e) {
            return new ExceptionResult<IValue[]>(e);
        } catch (GarbageCollectedException e) {
            return new ExceptionResult<IValue[]>(e);
        }
        if (from < 0 || len < 0) {
            throw new ArrayIndexOutOfBoundsException("parameters from and len have to be >= 0");
        }
        ServerRequest req = new ServerRequest(RequestType.REQ_ARRAY_DATA_R28);
        req.addArgument(objectSpec);
        req.addArgument(from);
        req.addArgument(len);
        return channel.postRequest(req, new DelayedResult<IValue[]>(){
            @Override
            protected IValue[] parseResponse(DataInputStream dis) throws IOException,
                                                                        GarbageCollectedException,
                                                                        SpiException {
                parseObjectSpec(dis); // Thrown away, as it was already found
                                      // during the checkSpecValidity(
                                      // objectSpec ) test above.
                dis.readInt(); // From
                // This count taken from the reply sets the size of the returned array.
                int count = dis.readInt(); // Length
                // The type char is read once for the whole reply, so every element is parsed the
                // same way: 'L' or '[' means a reference, anything else a primitive.
                char type = dis.readChar(); // Type
                IValue[] vs = new IValue[count];
                for (int i = 0; i < count; i++) {
                    if (type == 'L' || type == '[') {
                        vs[i] = factory.createReferenceValue(parseObject(dis));
                    } else {
                        vs[i] = factory.createPrimitiveValue(readPrimitive(dis, type));
                    }
                }
                return vs;
            }
        });
    }

    @Override
    protected ServerRequest createEnableAllocTracesForClassReq(ITypeSpecifier type, int bufferSize, int interval)
            throws NoSuchIdException {
        ServerRequest req = new ServerRequest(RequestType.REQ_ENABLE_ALLOC_TRACE_R28);
        int[] typeIDs = resolver.resolve(type);
        // Only the first resolved class ID is sent; a type the server has no class for has none.
        if (typeIDs.length == 0) {
            throw new NoSuchIdException("No loaded class for " + type);
        }
        req.addArgument(typeIDs[0]);
        req.addArgument(bufferSize);
        req.addArgument(interval);
        return req;
    }

    @Override
    public void deleteObjectId(int objectId) throws SpiException {
        ServerRequest req = new ServerRequest(RequestType.REQ_DELETE_OBJIDS_R28);
        req.addArgument(1);
        req.addArgument(objectId);
        ServerResponse response = channel.postRequestAndWait(req);
        response.throwSpiError();
    }

    @Override
    public IResult<Void> deleteObjectIds(final int... objectIds) {
        ServerRequest req = new ServerRequest(RequestType.REQ_DELETE_OBJIDS_R28);
        addIDArrayArgument(req, objectIds);
        return channel.postRequest(req, new VoidResult() {
            @Override
            protected void onCompletion() {
                // Each ID is cleared both as an object and as a class, since class IDs double as
                // object IDs.
                infoCache.clearObjects(objectIds);
                infoCache.clearClasses(objectIds);
            }
        });
    }

    @Override
    public void deleteAllObjectIds() throws SpiException {
        ServerResponse resp = channel.postRequestAndWait(new ServerRequest(RequestType.REQ_DELETE_ALL_OBJIDS));
        synchronized (infoCache) {
            jlcClassInfo = null;
        }
        resp.throwSpiError();
    }

    @Override
    public boolean pollDiscardedObjects() {
        try {
            if (!supportsRequest(RequestType.REQ_GET_DISCARDED)) {
                return false;
            }
        } catch (SpiException e) {
            MlpUtil.log(e);
        }
        ServerRequest req = new ServerRequest(RequestType.REQ_GET_DISCARDED);
        // This is the same -1 argument getDiscardedIDs sends when it is given no specifiers.
        req.addArgument(-1);
        channel.postRequestOnly(req, new ResponseReceiver(){
            @Override
            boolean receive(ServerResponse response) {
                try {
                    DataInputStream dis = response.createDataInputStream();
                    // Each ID is four bytes and the -1 terminator takes one slot; for example, 16
                    // available bytes give room for 3 IDs.
                    int maxIDs = dis.available() / 4 - 1;
                    int[] ids = new int[maxIDs];
                    int i = 0;
                    int id;
                    while ((id = dis.readInt()) != -1) {
                        IObjectInfo objInfo = infoCache.getObjectInfo(id);
                        IClassInfo classInfo = infoCache.getClassInfo(id);
                        // An object is announced only when markDiscarded reports true, and class
                        // infos found under the same ID are announced too.
                        if (objInfo != null && factory.markDiscarded(objInfo)) {
                            notificationService.addToken(this, objInfo);
                        }
                        if (classInfo != null) {
                            notificationService.addToken(this, classInfo);
                        }
                        if (objInfo != null || classInfo != null) {
                            ids[i++] = id;
                        }
                    }
                    if (i > 0 && i < maxIDs) {
                        int[] newIDs = new int[i];
                        System.arraycopy(ids, 0, newIDs, 0, i);
                        ids = newIDs;
                    }
                } catch (Exception e) {
                    MlpUtil.log(e);
                }
                return true;
            }

            @Override
            void terminate(Exception ex) {
                // Do nothing. This will just mean that some discarded won't be
                // noticed.
            }
        });
        return true;
    }

    @Override
    public int getArrayLength(IObjectSpecifier objectSpec) throws GarbageCollectedException, SpiException {
        // The info comes from the cache or from a blocking metadata request. Any info that is not
        // an IArrayInfo is rejected with its string form as the message.
        IObjectInfo info = getObjectInfoBlocking(objectSpec.getObjectId());
        if (!(info instanceof IArrayInfo)) {
            throw new NotAnArrayException(info.toString());
        }
        return ((IArrayInfo) info).getLength();
    }

    @Override
    public IResult<IObjectInfo> getObjectInfo(IObjectSpecifier objectSpec) {
        if (objectSpec == null) {
            return null;
        }
        try {
            checkSpecValidity(objectSpec);
        } catch (NoSuchIdException e) {
            return new ExceptionResult<IObjectInfo>(e);
        } catch (GarbageCollectedException e) {
            return new ExceptionResult<IObjectInfo>(e);
        }

        int objID = objectSpec.getObjectId();

        IObjectInfo objInfo = infoCache.getObjectInfo(objID);
        if (objInfo != null) {
            return new KnownResult<IObjectInfo>(objInfo);
        }

        IClassInfo clsInfo = infoCache.getClassInfo(objID);
        if (clsInfo != null) {
            // An ID that names a cached class is the ID of that class's Class object, so it is
            // typed with the java/lang/Class info.
            return new KnownResult<IObjectInfo>(factory.createObjectInfo(objID, findJavaLangClass()));
        }
        return getObjectInfoExpensive(objID);
    }

    /**
     * This is the blocking form of the same three tiers. A negative ID fails with
     * NoSuchIdException before any cache lookup.
     */
    protected IObjectInfo getObjectInfoBlocking(int objID) throws GarbageCollectedException, SpiException {
        if (objID < 0) {
            throw new NoSuchIdException(
                    "The object specifier with ID=<" + objID + "> does not specify a valid object.");
        }

        IObjectInfo objInfo = infoCache.getObjectInfo(objID);
        if (objInfo != null) {
            return objInfo;
        }

        IClassInfo clsInfo = infoCache.getClassInfo(objID);
        if (clsInfo != null) {
            return factory.createObjectInfo(objID, findJavaLangClass());
        }

        return getObjectInfoExpensive(objID).get();
    }

    /**
     * Asks for the object's metadata with ALL verbosity for objects and classes. If the reply
     * decodes to a specifier that is not an IObjectInfo, the ClassCastException is passed to
     * SpiException.unhandled.
     */
    private IResult<IObjectInfo> getObjectInfoExpensive(int objID) {
        ServerRequest req = new ServerRequest(RequestType.REQ_GET_OBJECT_META_DATA);
        req.addArgument(objID);
        req.addVerbosity(MlpVerbosity.ALL, MlpVerbosity.ALL, null);
        return channel.postRequest(req, new DelayedResult<IObjectInfo>(){
            @Override
            protected IObjectInfo parseResponse(DataInputStream dis) throws IOException, SpiException {
                try {
                    return (IObjectInfo) parseObjectSpec(dis);
                } catch (ClassCastException e) {
                    return SpiException.unhandled(e);
                }
            }
        });
    }

    @Override
    public IClassInfo getClassInfo(IClassRef classRef) throws GarbageCollectedException, SpiException {
        // Null and already-expanded references are returned as they are; a bare reference is
        // looked up by its ID.
        if (classRef == null || classRef instanceof IClassInfo) {
            return (IClassInfo) classRef;
        } else {
            return getClassInfo(classRef.getClassId());
        }
    }

    /**
     * A negative ID returns null. A cached class is returned without a request; otherwise the
     * class metadata is requested and must begin with the verbose class tag.
     */
    protected IClassInfo getClassInfo(int classID) throws GarbageCollectedException, SpiException {
        if (classID < 0) {
            return null;
        }

        IClassInfo clsInfo = infoCache.getClassInfo(classID);
        if (clsInfo != null) {
            return clsInfo;
        }

        ServerRequest req = new ServerRequest(RequestType.REQ_GET_CLASS_META_DATA);
        req.addArgument(classID);
        ServerResponse resp = channel.postRequestAndWait(req);
        DataInputStream dis = resp.createInspectStream();
        try {
            if (dis.readInt() != ReplyTag.ID_TAG_VERBOSE_CLASS) { // Class with meta data
                // Any other leading tag means the reply layout does not match this parser, so
                // nothing further is read.
                throw new MLPException("Server implementation error");
            }
            return parseClassWithMetaData(dis);
        } catch (IOException e) {
            return SpiException.unhandled(e);
        } finally {
            reportUnusedBytes(dis);
        }
    }

    @Override
    public IClassRef[] getClasses(ITypeSpecifier type, Policy policy) throws SpiException {
        // A bare class name may cost a blocking lookup, and a name that fails to resolve yields an
        // empty array.
        final int[] classIDs = resolver.resolve(type);
        IClassRef[] refs = new IClassRef[classIDs.length];
        for ( int i = 0; i < refs.length; i++) {
        	// Each resolved ID becomes a cached class reference, with no further request to the
        	// server.
        	refs[i] = infoCache.getClassRef(classIDs[i]);
        }
        return refs;
    }

    @Override
    public ITruncatable<IObjectInfo> getInstances(IClassRef classRef, int maxInstances) throws GarbageCollectedException,
                                                                                       SpiException {
        // The request is posted first, so the server can work while the class info is resolved;
        // that resolution may post requests of its own. Only then does the call block on the reply
        // by request ID.
        ServerRequest req = new ServerRequest(RequestType.REQ_INSTANCES_OF);
        req.addArgument(classRef.getClassId());
        req.addArgument(maxInstances);
        channel.postRequest(req);
        IClassInfo classInfo = classRef.select(classInfoResolver);
        ServerResponse resp = channel.waitForReply(req.getId());
        DataInputStream dis = resp.createInspectStream();
        // This check follows createInspectStream, so any error the server put in the reply
        // surfaces before the null-class failure.
        if(classInfo == null){
            throw new GarbageCollectedException("Null info returned for class reference " + classRef + ". See log for cause.");
        }
        try {
            ArrayList<IObjectInfo> infos = new ArrayList<IObjectInfo>();
            IObjectInfo objInfo;
            // Plain IDs in the reply are typed with the resolved class and need no per-object
            // lookup. The list ends at the -1 marker.
            while ((objInfo = parseObject(dis, classInfo)) != INVALID_OBJECT_INFO) {
                infos.add(objInfo);
            }
            return new KnownTruncatable<IObjectInfo>(
                    infos.toArray(IObjectInfo.EMPTY_ARRAY),
                    resp.getFlagsAsReason());
        } catch (IOException e) {
            return SpiException.unhandled(e);
        } finally {
            reportUnusedBytes(dis);
        }
    }

    @Override
    protected ITrace[] parseAllocTraces(DataInputStream dis) throws IOException, GarbageCollectedException, SpiException {
        if (dis.available() == 0) {
            return null;
        }
        int numTraces = dis.readInt();
        ITrace[] traces = new ITrace[numTraces];
        for (int i = 0; i < numTraces; i++) {
            int count = dis.readInt();
            int numFrames = dis.readInt();
            ILocation[] locs = new ILocation[numFrames];
            for (int j = 0; j < numFrames; j++) {
                IMethodInfo methodInfo = parseMethodInfo(dis);
                int line = dis.readInt();
                locs[j] = factory.createLocation(methodInfo, line);
            }
            traces[i] = factory.createTrace(count, locs);
        }
        return traces;
    }

    @Override
    protected IFieldValue[] parseFieldValues(DataInputStream dis, boolean onlyStatics) throws IOException,
                                                                                       GarbageCollectedException,
                                                                                       SpiException {
        // An empty reply yields null rather than an empty array.
        if (dis.available() == 0) {
            return null;
        }
        parseObjectSpec(dis); // Thrown away, the object is already
                              // known to the caller.

        int count = dis.readInt();
        List<IFieldValue> fieldVals = new ArrayList<IFieldValue>(count);
        for (int i = 0; i < count; i++) {
            IFieldInfo fieldInfo = parseFieldInfo(dis);
            // Each entry is declaring class, name, modifiers, type char and value. The value is
            // read even for fields filtered out below, so the stream stays aligned on the next
            // field.
            char type = dis.readChar();
            IFieldValue fieldVal;
            if (type == 'L' || type == '[') {
                fieldVal = factory.createReferenceFieldValue(fieldInfo, parseObject(dis));
            } else {
                fieldVal = factory.createPrimitiveFieldValue(fieldInfo, readPrimitive(dis, type));
            }
            if (!onlyStatics || Modifier.isStatic(fieldInfo.getModifiers())) {
                fieldVals.add(fieldVal);
            }
        }
        return fieldVals.toArray(IFieldValue.EMPTY_ARRAY);
    }

    /**
     * The declaring class reference is expanded through getClassInfo, which may block on a class
     * metadata request when it is not cached.
     */
    private IFieldInfo parseFieldInfo(DataInputStream dis) throws IOException, GarbageCollectedException, SpiException {
        IClassRef classRef = parseClassRef(dis);
        String fname = dis.readUTF();
        int modifiers = dis.readInt();
        return factory.createFieldInfo(getClassInfo(classRef), fname, modifiers);
    }

    @Override
    protected IMethodInfo parseMethodInfo(DataInputStream dis) throws IOException, GarbageCollectedException, SpiException {
        IClassRef declaringClassRef = parseClassRef(dis);
        // With a null declaring class nothing more is read for this method, so the next bytes
        // belong to whatever follows it.
        if (declaringClassRef == null) {
            return null;
        }

        String name = dis.readUTF();
        String descriptor = dis.readUTF();
        int modifiers = dis.readInt();
        return factory.createMethodInfo(getClassInfo(declaringClassRef), name, descriptor, modifiers);
    }

    @Override
    protected IObjectInfo parseObject(DataInputStream dis) throws IOException, GarbageCollectedException, SpiException {
        // Expanded specifiers come back as they are. A plain ID is expanded through
        // getObjectInfoBlocking, from the cache or with a metadata request.
        IObjectSpecifier objectSpec = parseObjectSpec(dis);
        if (objectSpec == null || objectSpec instanceof IObjectInfo) {
            return (IObjectInfo) objectSpec;
        } else {
            return getObjectInfoBlocking(objectSpec.getObjectId());
        }
    }

    @Override
    protected IObjectInfo parseObject(DataInputStream dis, IClassInfo classInfo) throws IOException, SpiException {
        IObjectSpecifier objectSpec = parseObjectSpec(dis);
        if (objectSpec == null || objectSpec instanceof IObjectInfo) {
            return (IObjectInfo) objectSpec;
        } else {
            return factory.createObjectInfo(objectSpec.getObjectId(), classInfo);
        }
    }

    @Override
    protected IObjectSpecifier parseObjectSpec(DataInputStream dis) throws IOException, SpiException {
        // If the objectSpec is non-null, we should make sure the object and
        // include references to its class, possibly with an object ID.
        // We only expand the object ID to an ObjectInfo, if we are sure it's
        // class is expanded.
        int objectID = dis.readInt();
        // Dispatches on the first int. A verbose object is followed by its ID and class. A verbose
        // class is followed by its metadata. A verbose array is followed by its ID, its length and
        // its class. The null ID gives null, -1 gives the end marker, and any other value is a
        // plain ID looked up in the cache.
        switch (objectID) {
            case ReplyTag.ID_TAG_VERBOSE_OBJECT: // Recursive Class structure
                objectID = dis.readInt();
                try {
                    IClassInfo classInfo = parseClass(dis);
                    // Checked only when assertions are enabled; the class of a plain verbose
                    // object is expected not to be an array class.
                    assert(!classInfo.isArrayClass()) :
                         classInfo;
                    return factory.createObjectInfo(objectID, classInfo);
                } catch (GarbageCollectedException e) {
                    // If the object's class was collected while parsing, the result degrades to
                    // the cached specifier for the bare ID.
                    return infoCache.getObjectSpec(objectID);
                }
            case ReplyTag.ID_TAG_VERBOSE_CLASS: // Reference To Class With_MetaData
                final IClassInfo classView = parseClassWithMetaData(dis);
                try {
                    IObjectInfo objectInfo = classView.getClassObjectInfo(Policy.SOMETHING);
                    if (objectInfo != null) {
                        return objectInfo;
                    }
                } catch (GarbageCollectedException e) {
                }
                objectID = classView.getClassObjectSpec().getObjectId();
                // The break leads to the cache lookup after the switch, now with the Class
                // object's ID.
                break;
            case ReplyTag.ID_TAG_VERBOSE_ARRAY: // Recursive Array structure
                objectID = dis.readInt(); // Object ID
                // The length is read before the class, following the order the server writes them.
                int len = dis.readInt(); // Array length
                try {
                    IClassInfo classInfo = parseClass(dis);
                    assert(classInfo.isArrayClass()) :
                          classInfo;
                    return factory.createArrayInfo(objectID, classInfo, len);
                } catch (GarbageCollectedException e) {
                    return infoCache.getObjectSpec(objectID);
                }
            case OBJECT_ID_NULL: // Object ID Null
                return null;
            case -1: // Loop
                return INVALID_OBJECT_INFO;
        }
        return infoCache.getObjectSpec(objectID);
    }

    /**
     * The fields are read in this fixed order: ID, name, modifiers, declared static field count,
     * instance field count, source file name, loader specifier. The loader is parsed recursively,
     * so it can carry its own verbose object and class.
     */
    protected IClassInfo parseClassWithMetaData(DataInputStream dis) throws IOException, SpiException {
        int classID = dis.readInt();
        String className = dis.readUTF();
        int modifiers = dis.readInt();
        int numDeclaredStaticFields = dis.readInt();
        int numInstanceFields = dis.readInt();
        String srcFileName = dis.readUTF();
        IObjectSpecifier loaderSpec = parseObjectSpec(dis);
        return factory.createClassInfo(classID, className, modifiers, numDeclaredStaticFields,
                                        numInstanceFields, srcFileName, loaderSpec);
    }

    @Override
    protected IClassInfo parseClass(DataInputStream dis) throws IOException, GarbageCollectedException, SpiException {
        // The class reference is expanded to full info, which may need a blocking metadata
        // request.
        final IClassRef classRef = parseClassRef(dis);
        return getClassInfo(classRef);
    }

    @Override
    protected IClassRef parseClassRef(DataInputStream dis) throws IOException, SpiException {
        // The verbose class tag gives full info, the null ID gives null, -1 gives the
        // INVALID_CLASS_INFO end marker, and any other value is a plain ID served as a cached
        // class reference.
        int classID = dis.readInt();
        switch (classID) {
            case ReplyTag.ID_TAG_VERBOSE_CLASS: // Reference To Class With_MetaData
                return parseClassWithMetaData(dis);
            case OBJECT_ID_NULL: // Null
                return null;
            case -1: // Loop
                return INVALID_CLASS_INFO;
            default:
                return infoCache.getClassRef(classID);
        }
    }

    /**
     * Throws an UnsupportedOperationException if the server doesn't support
     * the request, so check supported features first.
     */
    public int[] getDiscardedIDs(IObjectSpecifier... objectSpecs) throws SpiException {
        // A null argument sends -1 in place of a count; otherwise the count is followed by each
        // specifier. The reply is a list of IDs ended by -1.
        if (!supportsRequest(RequestType.REQ_GET_DISCARDED)) {
            throw new UnsupportedOperationException();
        }
        ServerRequest req = new ServerRequest(RequestType.REQ_GET_DISCARDED);
        if (objectSpecs != null) {
            req.addArgument(objectSpecs.length);
            for (IObjectSpecifier spec : objectSpecs) {
                req.addArgument(spec);
            }
        } else {
            req.addArgument(-1);
        }
        ServerResponse resp = channel.postRequestAndWait(req);
        DataInputStream dis = resp.createDataInputStream();
        try {
            // The four-byte IDs, less the terminator slot, bound the array; for example, 12
            // available bytes give 2 slots.
            int maxIDs = dis.available() / 4 - 1;
            int[] ids = new int[maxIDs];
            int i = 0;
            int id;
            while ((id = dis.readInt()) != -1) {
                ids[i++] = id;
            }
            // If fewer IDs came back than there was room for, they are copied into an exact-size
            // array.
            if (i < maxIDs) {
                int[] newIDs = new int[i];
                System.arraycopy(ids, 0, newIDs, 0, i);
                ids = newIDs;
            }
            return ids;
        } catch (IOException e) {
            return SpiException.unhandled(e);
        }
    }
    
    
    /**
     * Sends a class name and returns the IDs of every loaded class by that name. The reply is a
     * count followed by that many class references, each reduced to its ID.
     */
    public class GetClassesR28 extends ReqProcessor<int[]> {
        public GetClassesR28(String refType) throws IOException {
            super(RequestType.REQ_GET_CLASSES);
            req.addArgument(refType);
        }

        @Override
        protected int[] parseResponse(DataInputStream dis) throws IOException,
                GarbageCollectedException, SpiException {
            int n = dis.readInt();
            int[] classIDs = new int[n];
            for (int i = 0; i < n; i++) {
                // Any of the class reference forms may appear here, expanded or plain, and only
                // its ID is kept.
                classIDs[i] = parseClassRef(dis).getClassId();
            }
            return classIDs;
        }
    }
    
    
    public class LargestArrayR28 extends DelayedTruncatable<IArraySizeInfo>{

        /**
         * Only named types are checked for being arrays; specifiers given by ID are resolved and
         * sent unchecked.
         */
        public LargestArrayR28(ITypeSpecifier type) throws NotAnArrayException {
            super(RequestType.REQ_LARGEST_ARRAYS_R28);
            if ((type instanceof INamedType)
                && !TypeSpecifierHelper.isArrayType((INamedType) type)) {
                throw new NotAnArrayException("Not an array type");
            }
            addIDArrayArgument(req, resolver.resolve(type));
        }

        @Override
        protected IArraySizeInfo[] parseResponse(DataInputStream dis)
                throws IOException, GarbageCollectedException, SpiException {
            List<IArraySizeInfo> arraySizes = new ArrayList<IArraySizeInfo>();
            IClassInfo classInfo;
            while ((classInfo = parseClass(dis)) != INVALID_CLASS_INFO) {
                int n = dis.readInt();
                for (int i = 0; i < n; i++) {
                    // The objects in a group are typed with the group's class and need no extra
                    // lookup.
                    IArrayInfo arrayInfo = (IArrayInfo) parseObject(dis, classInfo);
                    long size = dis.readLong();
                    arraySizes.add(factory.createArraySizeInfo(arrayInfo, size));
                }
            }
            return arraySizes.toArray(IArraySizeInfo.EMPTY_ARRAY);
        }

    }
    
    public class GetInstanceRelationshipsR28 extends
            DelayedTruncatable<IRelationshipInfo> {
        /**
         * The arguments go in this order: from IDs, to IDs, maximum relations, stop size, time
         * limit.
         */
        public GetInstanceRelationshipsR28(int[] fromIDs, int[] toIDs,
                int maxRelations, long stopAt, int maxMillis) {
            super(RequestType.REQ_INSTANCE_RELATIONSHIP_R28);
            addIDArrayArgument(req, fromIDs);
            addIDArrayArgument(req, toIDs);
            req.addArgument(maxRelations);
            req.addArgument(stopAt);
            req.addArgument(maxMillis);
        }

        @Override
        protected IRelationshipInfo[] parseResponse(DataInputStream dis)
                throws IOException, GarbageCollectedException, SpiException {
            ArrayList<IRelationshipInfo> relations = new ArrayList<IRelationshipInfo>();
            IObjectInfo fromObj;
            while ((fromObj = parseObject(dis)) != INVALID_OBJECT_INFO) {
                long keepalive_size = dis.readLong();
                IRelationshipInfo rel = factory.createRelationshipInfo(fromObj,
                        keepalive_size);
                relations.add(rel);
            }
            return relations.toArray(new IRelationshipInfo[relations.size()]);
        }
    }
}
