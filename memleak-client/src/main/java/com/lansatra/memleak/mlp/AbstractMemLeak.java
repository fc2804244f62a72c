/*
 * Implements the client side of the MemLeak Protocol on top of a CommunicationChannel:
 * createMemLeak probes the server's protocol version and returns a MemLeakR26 or MemLeakR28, which
 * supply the request builders and wire parsers left abstract here. Synchronous calls post a
 * ServerRequest with postRequestAndWait, parse the reply stream, and add any unread trailing bytes
 * to numIgnoredBytes. Deferred calls use the inner result classes: DelayedTruncatable and
 * ReqProcessor post lazily and block in channel.waitForReply, while VoidResult and DelayedResult
 * are ResponseReceivers that the channel fills and callers wait on. Asynchronous server pushes
 * such as trend histograms and allocation traces go to AsyncCallbackThread, which hands them to
 * registered callbacks. The supported-request set, the derived feature set and the last
 * histogram's per-name map are cached in instance fields shared by all of these paths.
 */
package com.lansatra.memleak.mlp;

import com.lansatra.memleak.AllocTraceCallback;
import com.lansatra.memleak.ConnectionClosedException;
import com.lansatra.memleak.DisconnectCallback;
import com.lansatra.memleak.Feature;
import com.lansatra.memleak.GarbageCollectedException;
import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.IClassRef;
import com.lansatra.memleak.IFieldValue;
import com.lansatra.memleak.IHeapHistogram;
import com.lansatra.memleak.IMemLeak;
import com.lansatra.memleak.IMemleakValueFactory;
import com.lansatra.memleak.IMethodInfo;
import com.lansatra.memleak.INamedType;
import com.lansatra.memleak.INotificationService;
import com.lansatra.memleak.IObjectInfo;
import com.lansatra.memleak.IObjectSpecifier;
import com.lansatra.memleak.IPointToTypeInfo;
import com.lansatra.memleak.IResult;
import com.lansatra.memleak.ITrace;
import com.lansatra.memleak.ITruncatable;
import com.lansatra.memleak.ITypeHeapInfo;
import com.lansatra.memleak.ITypeResolver;
import com.lansatra.memleak.ITypeSpecifier;
import com.lansatra.memleak.MemLeakException;
import com.lansatra.memleak.OperationException;
import com.lansatra.memleak.Policy;
import com.lansatra.memleak.TrendAnalysisCallback;
import com.lansatra.memleak.spi.NoSuchIdException;
import com.lansatra.memleak.spi.SpiException;
import com.lansatra.memleak.util.DummyObjectInfo;
import com.lansatra.memleak.util.IInfoCacheControl;
import com.lansatra.memleak.util.MemLeakAdapter;
import com.lansatra.memleak.util.Present;
import com.lansatra.memleak.value.KnownTruncatable;
import com.lansatra.memleak.value.TypeHeapInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

public abstract class AbstractMemLeak extends MemLeakAdapter
{
    /**
     * Metadata key that getMetaData answers with the server's supported request set, or null when
     * the capabilities cannot be fetched.
     */
    public static final String META_SUPPORTED_MLP_REQUESTS = "SUPPORTED_MLP_REQUESTS";
    public static final String META_MLP_REQUEST_REVISIONS = "MLP_REQUEST_REVISIONS";

    /**
     * Result for a request whose reply is an array that may come back partial: nothing is waited
     * for until get or one of the truncation queries is called, and then the reply is read once
     * and cached. After the first get the result is never null; a missing or unparsable body
     * yields the request type's empty array, with the reason set to EMPTY_REPLY or EXCEPTION
     * unless the server flagged one itself.
     */
    protected abstract class DelayedTruncatable<T> implements ITruncatable<T>
    {
        /**
         * -1 marks a request that has not been posted yet; it becomes the channel's reply id once
         * send runs.
         */
        private int reqID = -1;
        protected final ServerRequest req;
        private T[] result;
        private ITruncatable.Reason reason;
        private Exception exception;
        private long changeTimeStamp;
        
        public DelayedTruncatable(RequestType reqType)
        {
            req = new ServerRequest(reqType);
        }

        public long getChangeTime()
        {
            return changeTimeStamp;
        }
        
        /**
         * Posts the request and returns this so a caller can chain construction and sending; a
         * second call throws IllegalStateException, so arguments must be added to req before the
         * first send or get.
         */
        public DelayedTruncatable<T> send()
        {
            if (reqID != -1) throw new IllegalStateException("Request already sent");
            reqID = channel.postRequest(req);
            return this;
        }
        
        /**
         * Sends only when the server's capability list includes this request type; otherwise
         * nothing is posted and an already-complete KnownTruncatable with an empty array is
         * returned, carrying UNSUPPORTED, or the SpiException when the capability lookup itself
         * failed.
         */
        public ITruncatable<T> sendIfSupported()
        {
            try
            {
                if (supportsRequest(req.getType()))
                {
                    return send();
                }
            }
            catch (SpiException e)
            {
                MlpUtil.log(e);
                return new KnownTruncatable<T>(getEmptyResult(), e);
            }
            return new KnownTruncatable<T>(getEmptyResult(), ITruncatable.Reason.UNSUPPORTED);
        }

        /**
         * The unchecked cast holds only when the request type's emptyArray element type matches T,
         * so a subclass must be built with a RequestType whose replies parse to T.
         */
        @SuppressWarnings("unchecked")
        protected T[] getEmptyResult()
        {
            return (T[]) req.getType().emptyArray();
        }
        
        public boolean isDone() 
        {
            return true;
        }

        public boolean isDone(Object notificationToken)
        {
            return true;
        }

        /**
         * Sends implicitly when needed, so get alone is enough; because every path leaves result
         * non-null, the blocking wait and parse happen at most once per instance.
         */
        public T[] get()
        {
            if (reqID == -1) send();
            if (result == null)
            {
                try
                {
                    ServerResponse resp = channel.waitForReply(reqID);
                    DataInputStream dis = resp.createDataInputStream();
                    // The server's flag reason is taken before the body is parsed, so a truncation
                    // the server reports is kept even when parsing succeeds.
                    reason =  resp.getFlagsAsReason();
                    if (dis.available() == 0)
                    {
                        if (reason == null)
                        {
                            reason = ITruncatable.Reason.EMPTY_REPLY;
                        }
                    }
                    else
                    {
                        try
                        {
                            result = parseResponse(dis);
                        }
                        finally
                        {
                            // Runs even when parseResponse throws, so the ignored-byte counter
                            // also covers replies abandoned halfway.
                            reportUnusedBytes(dis);
                        }
                    }
                }
                catch (IOException e)
                {
                    exception = e;
                }
                catch (MemLeakException e)
                {
                    exception = e;
                }
                // An exception overrides nothing the server reported; EXCEPTION is used only when
                // the flags gave no reason.
                if (exception != null && reason == null)
                {
                    reason = ITruncatable.Reason.EXCEPTION;
                }

                if (result == null)
                {
                    result = getEmptyResult();
                }
            }
            return result;
        }

        protected abstract T[] parseResponse(DataInputStream dis) 
                throws IOException, GarbageCollectedException, SpiException;

        /**
         * Blocks until the reply is in; a non-null reason of any kind, including UNSUPPORTED-free
         * cases like EMPTY_REPLY, counts as truncated.
         */
        public boolean isTruncated()
        {
            get();
            return (reason != null);
        }

        public Reason getTruncationReason()
        {
            get();
            return reason;
        }

        public Exception getException()
        {
            get();
            return exception;
        }
        
    }
    
    /**
     * Completion tracker for one or more requests whose replies carry no value; the channel pushes
     * each reply through receive and the result is done once the expected count has arrived or the
     * connection was terminated. For example deleteObjectIds with three ids builds VoidResult(3);
     * if the second reply is an error, get still waits for the third and then throws that error.
     * Only the last error reply is kept.
     */
    protected class VoidResult extends ResponseReceiver implements IResult<Void>
    {
        private int requestsLeft;
        private ServerResponse errorResponse;
        private long changeTimeStamp;
        private Exception closedException;

        public VoidResult()
        {
            this(1);
        }

        public VoidResult(int numRequests)
        {
            // A count of zero makes the result done at once, so get returns null without any reply
            // arriving.
            requestsLeft = numRequests;
            changeTimeStamp = System.currentTimeMillis();
        }

        
        /**
         * Counts one reply and returns whether the result is now complete; a reply after
         * completion throws RuntimeException. The timestamp changes only on the final reply, and
         * onCompletion runs before waiters are woken, while this object's lock is held.
         */
        @Override
        synchronized boolean receive(ServerResponse response)
        {
            if (isDone())
            {
                throw new RuntimeException("Result has already received enough responses");
            }
            if (response.isError())
            {
                errorResponse = response;
            }
            if (--requestsLeft == 0)
            {
                onCompletion();
                changeTimeStamp = response.getReceiveTimeStamp();
                notifyAll();
            }
            return isDone();
        }
        
        /**
         * Closure marks the result done regardless of how many replies are still outstanding; get
         * then reports it as ConnectionClosedException.
         */
        @Override
        synchronized void terminate(Exception ex)
        {
            closedException = ex;
            notifyAll();
        }

        public synchronized long getChangeTime()
        {
            return changeTimeStamp;
        }
        
        public synchronized boolean isDone()
        {
            return (requestsLeft <= 0 || closedException != null);
        }

        /**
         * When not yet done, registers the token with the notification service so the caller can
         * be told later instead of blocking.
         */
        public synchronized boolean isDone(Object notificationToken)
        {
            if (isDone()) return true;
            notificationService.addToken(this,notificationToken);
            return false;
        }

        /**
         * Interrupts are logged and the wait resumes, so this call cannot be broken out of by
         * interruption; closure is reported before any server error.
         */
        public synchronized Void get() 
            throws GarbageCollectedException, SpiException
        {
            while (!isDone())
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    MlpUtil.log(e);
                }
            }
            if (closedException != null)
            {
                throw new ConnectionClosedException(closedException);
            }
            if (errorResponse != null)
            {
                errorResponse.throwGCOrSpiError();
            }
            return null;
        }
        
        /**
         * Hook for subclasses, called once when the last expected reply arrives, under this
         * object's lock.
         */
        protected void onCompletion()
        {
        }
    }
    
    /**
     * Future view of one request: get posts it if needed, blocks for the reply, parses it and
     * caches a non-null result, wrapping IOException and MemLeakException in ExecutionException.
     * Cancellation is not supported, the timed get ignores its timeout and blocks like get, and
     * isDone turns true only after a non-null result has been parsed.
     */
    protected abstract class ReqProcessor<T> implements Future<T>
    {
        private int reqID = -1;
        protected ServerRequest req;
        private T result;
        
        public ReqProcessor(RequestType reqType)
        {
            req = new ServerRequest(reqType);
        }
        
        public ReqProcessor<T> send()
        {
            if (reqID != -1) throw new IllegalStateException("Request already sent");
            reqID = channel.postRequest(req);
            return this;
        }
 
        /**
         * When the request is unsupported or the capability lookup fails, nothing is sent and an
         * already-completed future holding null is returned.
         */
        public Future<T> sendIfSupported()
        {
            try
            {
                if (supportsRequest(req.getType()))
                {
                    return send();
                }
            }
            catch (SpiException e)
            {
                MlpUtil.log(e);
            }
            return new Present<T>(null);
        }
        
        public boolean cancel(boolean mayInterruptIfRunning)
        {
            return false;
        }

        public T get() throws ExecutionException
        {
            if (reqID == -1) send();
            if (result == null)
            {
                try
                {
                    ServerResponse resp = channel.waitForReply(reqID);
                    DataInputStream dis = resp.createDataInputStream();
                    try
                    {
                        result = parseResponse(dis);
                    }
                    finally
                    {
                        // Counts leftover reply bytes even when parsing throws.
                        reportUnusedBytes(dis);
                    }
                }
                catch (IOException e)
                {
                    throw new ExecutionException(e);
                }
                catch (MemLeakException e)
                {
                    throw new ExecutionException(e);
                }
            }
            return result;
        }

        protected abstract T parseResponse(DataInputStream dis) 
                throws GarbageCollectedException, SpiException, IOException;

        public T get(long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException, TimeoutException
        {
            return get();
        }

        public boolean isCancelled()
        {
            return false;
        }

        public boolean isDone()
        {
            return (result != null);
        }
    }
    
    /**
     * Single-reply result that the channel fills through receive but that parses only when get is
     * first called, so parsing runs in the caller's thread rather than the channel's. The raw
     * response is dropped once a non-null value is parsed; a null parse keeps it and logs a
     * warning, so a later get parses the same response again.
     */
    protected abstract class DelayedResult<V> extends ResponseReceiver implements IResult<V>
    {
        private V result;
        private ServerResponse response;
        private long changeTimeStamp = System.currentTimeMillis();
        private Exception closedException;

        public DelayedResult()
        {
        }

        /**
         * Accepts exactly one reply and always returns true; a reply arriving after the result is
         * done, including after termination, throws RuntimeException.
         */
        @Override
        synchronized boolean receive(ServerResponse response)
        {
            if (isDone())
            {
                throw new RuntimeException("Result has already received response");
            }
            this.response = response;
            changeTimeStamp = response.getReceiveTimeStamp();
            notifyAll();
            return true;
        }

        @Override
        synchronized void terminate(Exception ex)
        {
            closedException = ex;
            notifyAll();
        }
        
        public synchronized long getChangeTime()
        {
            return changeTimeStamp;
        }
        
        public synchronized boolean isDone()
        {
            // Done as soon as a parsed value, an unparsed reply or a closure exception is present.
            return !(result == null && response == null && closedException == null);
        }

        public synchronized boolean isDone(Object notificationToken)
        {
            if (isDone()) return true;
            notificationService.addToken(this, notificationToken);
            return false;
        }

        public synchronized V get() 
            throws GarbageCollectedException, SpiException
        {
            while (!isDone())
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    MlpUtil.log(e);
                }
            }
            // A closure exception takes precedence over a reply that arrived but was never parsed,
            // so get throws ConnectionClosedException in that case.
            if (result == null)
            {
                if (closedException != null)
                {
                    throw new ConnectionClosedException(closedException);
                }
                
                DataInputStream dis = response.createInspectStream();
                try
                {
                    result = parseResponse(dis);
                    if (result != null)
                    {
                        response = null;
                    }
                    else 
                    {
                        MlpUtil.logger().log(Level.WARNING, "null respose from  " + response.getType());
                    }
                }
                catch (IOException e)
                {
                    // Stream failures during parsing are surfaced as SpiException, matching the
                    // checked exceptions get declares.
                    throw new SpiException(e);
                }
                finally
                {
                    reportUnusedBytes(dis);
                }
            }
            return result;
        }
        
        protected abstract V parseResponse(DataInputStream dis) 
            throws IOException, GarbageCollectedException, SpiException;
    }
    
    /**
     * Opens a plain socket to the server and delegates; the port is passed on only so it can be
     * recorded as metadata.
     */
    public static IMemLeak createMemLeak(String host, int port)
            throws IOException, SpiException
    {
        return createMemLeak(new Socket(host, port), port);
    }

    /**
     * Probes the protocol version with a REQ_IS_TREND_ENABLED round trip: the reply's boolean is
     * read and discarded, then an optional major and minor int follow, defaulting to 2.0. A reply
     * with only the boolean selects MemLeakR26; a reply with major 3 and minor 1 selects
     * MemLeakR28 only if supportsMlpVersion(3, 1) agrees, otherwise MLPException is thrown. IO and
     * SPI failures disconnect the channel before being rethrown.
     */
    public static IMemLeak createMemLeak(Socket socket, int port) 
        throws IOException, SpiException
    {
        CommunicationChannel channel = new CommunicationChannel(socket);
        ServerRequest req = new ServerRequest(RequestType.REQ_IS_TREND_ENABLED);
        try
        {
            ServerResponse resp = channel.postRequestAndWait(req);
            DataInputStream dis = resp.createDataInputStream();
            dis.readBoolean();
            int major = 2, minor = 0;
            // Each int is read only when four more bytes are available, so a reply with just a
            // major version leaves minor at 0.
            if (dis.available() >= 4)
            {
                major = dis.readInt();
                if (dis.available() >= 4)
                {
                    minor = dis.readInt();
                }
            }
            if (major == 2) // MLP 2.x
            {
                return new MemLeakR26(channel, port);
            }
            else if (!MemLeakR28.supportsMlpVersion(major, minor))
            {
                throw new MLPException("This MemLeak Protocol version (" 
                        + major + '.' + minor + ") is not supported.");
                
            }
            return new MemLeakR28(channel, port);
        }
        catch (IOException e)
        {
            channel.disconnect();
            throw e;
        }
        catch (SpiException e)
        {
            channel.disconnect();
            throw e;
        }
    }
    
    /**
     * Sentinel object info; parseTypesPointingTo compares parsed classes against the derived
     * INVALID_CLASS_INFO by identity to detect the end of a reply.
     */
    public static final IObjectInfo INVALID_OBJECT_INFO = 
        DummyObjectInfo.createNested("invalid", 2);
    public static final IClassInfo INVALID_CLASS_INFO = 
        INVALID_OBJECT_INFO.getClassInfo();
    /**
     * The factory and info cache are not assigned in this class; parseHeapUsage,
     * parseTypesPointingTo and getLastTypeHeapInfo dereference them, so subclasses must set them
     * before those run.
     */
    protected IMemleakValueFactory factory;
    protected IInfoCacheControl infoCache;
    protected ITypeResolver<IClassInfo> classInfoResolver;
    /**
     * Started by the constructor and read by the callback setters and getters of this class.
     */
    protected AsyncCallbackThread callbackThread;
    protected final CommunicationChannel channel;
    /**
     * Fed from the channel's queue of completed request ids; VoidResult and DelayedResult register
     * notification tokens with it.
     */
    protected final NotificationService<Object> notificationService;
    /**
     * Minimum share of the total heap size a type needs to appear in a histogram's filtered list;
     * 0.001 is one tenth of a percent.
     */
    protected double histogramCutoff = 0.001;
    /**
     * Per-name heap info from the most recently parsed histogram, replaced by every successful
     * parseHeapUsage, including asynchronous trend histograms.
     */
    private Map<String, ITypeHeapInfo<?>> lastHeapInfoMap;
    /**
     * Null until the first capability lookup succeeds or falls back; afterwards reused without
     * asking the server again.
     */
    protected EnumSet<RequestType> enabledRequests;
    /**
     * Running total of reply bytes that parsers left unread, reported through getMetaData.
     */
    protected long numIgnoredBytes;
    /**
     * Built once by getFeatures and then returned unchanged.
     */
    protected Set<Feature> features;

    /**
     * The async thread is started here, before subclass construction finishes, so asynchronous
     * replies may already be read while no callbacks are registered. The byte-counter entries put
     * here are never returned by getMetaData, which computes those two keys live.
     */
    protected AbstractMemLeak(CommunicationChannel channel, int port)
    { 
        this.channel = channel;
        metaData.put(META_SERVER_PORT, new Integer(port));
        metaData.put(META_READ_BYTES, new Integer(-17));
        metaData.put(META_IGNORED_REPLY_BYTES, new Integer(-17));
        callbackThread = new AsyncCallbackThread(channel);
        callbackThread.start();
        notificationService = new NotificationService<Object>(channel.getCompletedIdQueue());
    }

    /**
     * Fallback request set used when the server cannot report its capabilities: every request type
     * from REQ_HEAP_HISTOGRAM_R26 to REQ_FULL_GC inclusive, in enum declaration order, minus the
     * two removed below, so reordering RequestType changes this set.
     */
    protected EnumSet<RequestType> createSafeSupportedReqs()
    {
        EnumSet<RequestType> reqs = EnumSet.range(RequestType.REQ_HEAP_HISTOGRAM_R26, RequestType.REQ_FULL_GC);
        reqs.remove(RequestType.REQ_ALLOC_TRACES_R26);
        reqs.remove(RequestType.REQ_CONNECT);
        return reqs;
    }
    
    /**
     * The first call costs one blocking round trip; an error reply or an unreadable payload (an
     * int count followed by the encoded set) falls back to the safe set. A failure of
     * postRequestAndWait itself propagates and leaves the cache null, so the next call asks again.
     */
    protected EnumSet<RequestType> getSupportedRequests() 
        throws SpiException
    {
        if (enabledRequests == null)
        {
            ServerRequest req = new ServerRequest(RequestType.REQ_GET_CAPABILITIES);
            ServerResponse resp = channel.postRequestAndWait(req);
            if (resp.isError())
            {
                enabledRequests = createSafeSupportedReqs();
            }
            else
            {
                try
                {
                    DataInputStream in = resp.createDataInputStream();
                    enabledRequests = MlpUtil.readEnumSet(RequestType.class, in, in.readInt());
                }
                catch (SpiException e)
                {
                    enabledRequests = createSafeSupportedReqs();
                }
                catch (IOException e)
                {
                    enabledRequests = createSafeSupportedReqs();
                }
            }
        }
        return enabledRequests;
    }

    protected boolean supportsRequest(RequestType requestType)
        throws SpiException
    {
        return getSupportedRequests().contains(requestType);
    }

    /**
     * Like supportsRequest but throws MLPException instead of returning false.
     */
    protected void checkSupported(RequestType requestType)
        throws SpiException
    {
        if (!getSupportedRequests().contains(requestType))
        {
            throw new MLPException("Unsupported operation (according to server capabilities)");
        }
    }
    
    protected void reportIgnoredBytes(int numBytes)
    {
        numIgnoredBytes += numBytes;
    }

    /**
     * Counts the bytes still available in the stream as ignored; a failure to query the stream is
     * logged and not rethrown, so it never masks the caller's own result or exception.
     */
    protected void reportUnusedBytes(DataInputStream dis)
    {
        try
        {
            reportIgnoredBytes(dis.available());
        }
        catch (IOException e)
        {
            MlpUtil.log(e);
        }
    }
    
    /**
     * The two byte counters are returned as Long values computed at call time; the
     * supported-request key yields null rather than throwing when the capability lookup fails;
     * every other key goes to the superclass.
     */
    public Object getMetaData(Object key) throws SpiException
    {
        if (META_READ_BYTES.equals(key))
        {
            return new Long(channel != null ? channel.getBytesRead() : 0L);
        }
        if (META_IGNORED_REPLY_BYTES.equals(key))
        {
            return new Long(numIgnoredBytes);
        }
        if (META_SUPPORTED_MLP_REQUESTS.equals(key))
        {
            try
            {
                return getSupportedRequests();
            }
            catch (SpiException e)
            {
                return null;
            }
        }
        return super.getMetaData(key);
    }

    /**
     * Computed once; if the capability lookup fails, the error is logged and an empty feature set
     * is cached for the rest of this object's life.
     */
    public Set<Feature> getFeatures()
    {
        if (features == null)
        {
            EnumSet<Feature> feats = EnumSet.noneOf(Feature.class);
            try
            {
                initFeatures(feats, getSupportedRequests());
            }
            catch (SpiException e)
            {
                MlpUtil.log(e);
            }
            features = Collections.unmodifiableSet(feats);
        }
        return features;
    }
    
    /**
     * Base mapping from supported requests to features, which subclasses can extend: only
     * GC_TRIGGER, granted when REQ_FULL_GC is supported.
     */
    protected void initFeatures(EnumSet<Feature> features, EnumSet<RequestType> requests)
    {
        if (requests.contains(RequestType.REQ_FULL_GC))
        {
            features.add(Feature.GC_TRIGGER);
        }
    }

    /**
     * Only INotificationService is served, matched by exact class identity; any other interface,
     * including subtypes, gives null.
     */
    @SuppressWarnings("unchecked")
    public <S> S getService(Class<S> interfaceClass)
    {
        if (interfaceClass == INotificationService.class)
        {
            return (S) notificationService;
        }
        return null;
    }
    
    /**
     * True when the class's name equals IClassInfo.CLASS_TYPE_NAME.
     */
    protected boolean isJlcClass(IClassInfo clsInfo) 
    {
        return clsInfo.getName().equals(IClassInfo.CLASS_TYPE_NAME);
    }
    
    /**
     * Only stores the callback on the async thread; the server is not contacted.
     */
    public void setTrendAnalysisCallback(TrendAnalysisCallback cb) 
        throws SpiException
    {
        callbackThread.setTrendCallback(cb);
    }
    
    /**
     * Enabling requires a trend callback to be registered first; disabling is always sent and does
     * not clear the callback.
     */
    public void setTrendAnalysisEnabled(boolean enabled) 
        throws IllegalStateException, SpiException
    {
        if (enabled)
        {
            if (callbackThread.getTrendCallback() == null)
            {
                throw new IllegalStateException("No callback has been registered");
            }
        }
        ServerRequest req = new ServerRequest(
                RequestType.REQ_SET_TREND_ENABLED);
        req.addArgument(enabled);
        channel.postRequestAndWait(req).throwSpiError();
    }
    
    public boolean isTrendAnalysisEnabled() 
        throws SpiException
    {
        // When disconnected, returns false without contacting the server.
        if (!isConnected()) return false;
        
        ServerRequest req = new ServerRequest(
                RequestType.REQ_IS_TREND_ENABLED);
        ServerResponse resp = channel.postRequestAndWait(req);
        DataInputStream in = resp.createDataInputStream();
        try
        {
            return in.readBoolean();
        }
        catch (IOException e)
        {
            return SpiException.unhandled(e);
        }
        finally
        {
            // The reply is expected to hold one boolean; anything after it is counted as ignored.
            reportUnusedBytes(in);
        }
    }
    
    /**
     * The request is built by the subclass and parsed with the current cutoff; as a side effect
     * lastHeapInfoMap is replaced, and an empty reply body gives null.
     */
    public IHeapHistogram getHeapHistogram() 
        throws SpiException
    {
        ServerRequest req = createHeapHistogramReq();
        try
        {
            ServerResponse resp = channel.postRequestAndWait(req);
            DataInputStream dis = resp.createDataInputStream();
            try
            {
                return parseHeapUsage(dis, histogramCutoff);
            } 
            finally
            {
                reportUnusedBytes(dis);
            }
        }
        catch (IOException e)
        {
            return SpiException.unhandled(e);
        }
    }
    
    protected abstract ServerRequest createHeapHistogramReq();
    
    /**
     * Both bounds are allowed: 0.0 keeps every type in the filtered list and 1.0 keeps only a type
     * that accounts for all of the heap size.
     */
    public void setHistogramCutoff(double histogramCutoff) 
        throws IllegalArgumentException
    {
        if (histogramCutoff < 0.0 || histogramCutoff > 1.0)
        {
            throw new IllegalArgumentException("The histogram cutoff must be " +
                    "between 0 and 1. It was being set to " + histogramCutoff + ".");
        }
        this.histogramCutoff = histogramCutoff;
    }
    
    public double getHistogramCutoff()
    {
        return histogramCutoff;
    }
    
    /**
     * Parses one record after another until parseTypesPointingTo returns null, which happens at
     * the end of the stream or at the invalid-class sentinel.
     */
    public IPointToTypeInfo[] getTypesPointingTo(ITypeSpecifier type, Policy policy)
        throws GarbageCollectedException, OperationException, SpiException
    {
        ServerRequest req = createTypesPointingToReq(type);
        ServerResponse resp = channel.postRequestAndWait(req);
        DataInputStream in = resp.createInspectStream();
        try
        {
            IPointToTypeInfo info;
            List<IPointToTypeInfo> infos = new ArrayList<IPointToTypeInfo>();
            while ((info = parseTypesPointingTo(in)) != null)
            {
                infos.add(info);
            }
            return infos.toArray(IPointToTypeInfo.EMPTY_ARRAY);
        }
        catch (IOException e)
        {
            return SpiException.unhandled(e);
        }
        finally
        {
            reportUnusedBytes(in);
        }
    }
    
    protected abstract ServerRequest createTypesPointingToReq(ITypeSpecifier type);

    /**
     * The specifier is checked locally first, so a discarded or negative-id object fails without a
     * server round trip.
     */
    public int getArrayLength(IObjectSpecifier objectSpec) 
        throws GarbageCollectedException, SpiException
    {
        checkSpecValidity(objectSpec);
        ServerRequest req = new ServerRequest(RequestType.REQ_ARRAY_LENGTH);
        req.addArgument(objectSpec);
        ServerResponse resp = channel.postRequestAndWait(req);
        DataInputStream dis = resp.createInspectStream();
        try
        {
            return dis.readInt();
        }
        catch (IOException e)
        {
            return SpiException.unhandled(e);
        }
        finally
        {
            reportUnusedBytes(dis);
        }
    }

    /**
     * A discarded IObjectInfo raises GarbageCollectedException and any negative id raises
     * NoSuchIdException; an id of zero passes.
     */
    protected void checkSpecValidity(IObjectSpecifier objectSpec)
        throws NoSuchIdException, GarbageCollectedException
    {
        if (objectSpec instanceof IObjectInfo)
        {
            if (((IObjectInfo) objectSpec).isDiscarded())
            {
                throw new GarbageCollectedException("GC'd: " + objectSpec);
            }
        }
        int objID = objectSpec.getObjectId();
        if (objID < 0) 
        {
            throw new NoSuchIdException("The object specifier with ID=<" + objID 
                    + "> does not specify a valid object.");
        }
    }
    
    /**
     * Checking whether traces are already enabled costs one round trip. The callback is stored
     * before the enable request is sent, so traces delivered right after enabling find it; if the
     * server rejects the request, the callback stays registered.
     */
    public void enableAllocTracesForClass(ITypeSpecifier type, int bufferSize,
            int interval, AllocTraceCallback callback)
        throws IllegalStateException, SpiException
    {
        if (callback == null) throw new NullPointerException("Null callback");
        if (isAllocTracesEnabled())
        {
            throw new IllegalStateException("alloc traces are already enabled");
        }
        callbackThread.setAllocTraceCallback(callback);
        ServerRequest req = createEnableAllocTracesForClassReq(type, bufferSize, interval);
        channel.postRequestAndWait(req).throwSpiError();
    }

    protected abstract ServerRequest createEnableAllocTracesForClassReq(ITypeSpecifier type, int bufferSize, int interval)
            throws NoSuchIdException;

    /**
     * Requires a registered trace callback. A server OPERATION_FAILED error becomes
     * IllegalStateException with the server's message; any other error goes through throwSpiError.
     */
    public void pollAllocationTraces() 
        throws IllegalStateException, SpiException
    {
        if (callbackThread.getAllocTraceCallback() == null)
        {
            throw new IllegalStateException("No callback has been registered. " +
                    "Allocation traces are probably not enabled.");
        }
        ServerRequest req = new ServerRequest(RequestType.REQ_POLL_ALLOC_TRACES);
        ServerResponse resp = channel.postRequestAndWait(req);
        if (resp.getError() == MlpErr.OPERATION_FAILED)
        {
            throw new IllegalStateException(resp.getErrorMessage());
        }
        resp.throwSpiError();
    }

    public boolean isAllocTracesEnabled() 
        throws SpiException
    {
        // When disconnected, returns false without a round trip, so enableAllocTracesForClass then
        // proceeds to post its request.
        if (!isConnected()) return false;

        ServerRequest req = new ServerRequest(RequestType.REQ_IS_ALLOC_TRACE_ENABLED);
        try
        {
            ServerResponse resp = channel.postRequestAndWait(req);
            DataInputStream in = resp.createDataInputStream();
            try
            {
                return in.readBoolean();
            }
            finally
            {
                reportUnusedBytes(in);
            }
        }
        catch (IOException e)
        {
            return SpiException.unhandled(e);
        }
    }

    /**
     * The callback is cleared only after the server confirms; if throwSpiError throws, it remains
     * registered.
     */
    public void disableAllocTraces() 
        throws SpiException
    {
        ServerRequest req = new ServerRequest(RequestType.REQ_DISABLE_ALLOC_TRACE);
        channel.postRequestAndWait(req).throwSpiError();
        callbackThread.setAllocTraceCallback(null);
    }

    public void setAllocTraceFrequency(int reportInterval) throws SpiException
    {
        ServerRequest req = new ServerRequest(RequestType.REQ_SET_ALLOC_TRACE_FREQ);
        req.addArgument(reportInterval);
        channel.postRequestAndWait(req).throwSpiError();
    }

    public int getAllocTraceFrequency() throws SpiException
    {
        ServerRequest req = new ServerRequest(RequestType.REQ_GET_ALLOC_TRACE_FREQ);
        ServerResponse resp = channel.postRequestAndWait(req);
        DataInputStream in = resp.createDataInputStream();
        try
        {
            return in.readInt();
        }
        catch (IOException e)
        {
            return SpiException.unhandled(e);
        }
        finally
        {
            reportUnusedBytes(in);
        }
    }

    public void doFullGC() throws SpiException
    {
        ServerRequest req = new ServerRequest(RequestType.REQ_FULL_GC);
        channel.postRequestAndWait(req).throwSpiError();
    }
    
    /**
     * Blocks for one server acknowledgement per id; deleteObjectIds is the pipelined form.
     */
    public void deleteObjectId(int objectId) throws SpiException
    {
        ServerRequest req = new ServerRequest(RequestType.REQ_DELETE_OBJID_R26);
        req.addArgument(objectId);
        channel.postRequestAndWait(req).throwSpiError();
    }
    
    /**
     * Posts one request per id without waiting, all reporting to a single VoidResult; an empty
     * argument gives a result that is already done.
     */
    public IResult<Void> deleteObjectIds(int ... objectIds)
    {
        VoidResult result = new VoidResult(objectIds.length);
        for (int objectId : objectIds)
        {
            ServerRequest req = new ServerRequest(RequestType.REQ_DELETE_OBJID_R26);
            req.addArgument(objectId);
            channel.postRequest(req, result);
        }
        return result;
    }
    
    /**
     * Stops notifications and clears the trend and trace callbacks before disconnecting, so no
     * further deliveries reach them; the disconnect callback is cleared only after the channel is
     * closed.
     */
    public void destroy() throws IOException
    {
        notificationService.shutdown();
        callbackThread.setTrendCallback(null);
        callbackThread.setAllocTraceCallback(null);
        disconnect();
        callbackThread.setDisconnectCallback(null);
    }

    public void setDisconnectCallback(DisconnectCallback disconnectCallback) 
    {
        callbackThread.setDisconnectCallback(disconnectCallback);
    }

    private void disconnect() 
        throws IOException
    {
        channel.disconnect();
    }

    public boolean isConnected()
    {
        return channel.isConnected();
    }

    /**
     * Reads one record: the referred class, its instance count, the total reference count, then n
     * pairs of referrer class ref and instance count. Referrer classes that were garbage collected
     * are skipped with a warning, and the arrays are shrunk so the remaining entries stay paired;
     * with n = 3 and the second class collected, k ends at 2 and both arrays get length 2.
     */
    protected IPointToTypeInfo parseTypesPointingTo(DataInputStream dis)
        throws IOException, GarbageCollectedException, SpiException
    {
        if (dis.available() == 0) return null;
    
        IClassInfo referredClass = parseClass(dis);
    
        if (referredClass == INVALID_CLASS_INFO) return null;
        
        int referredTypeInstances = dis.readInt();
        int totalRef = dis.readInt();
        int n = dis.readInt();
        int[] instances = new int[n];
        IClassInfo[] referrerClasses = new IClassInfo[n];
        int k = 0;
        for (int i = 0; i < n; i++)
        {
            IClassRef classRef = parseClassRef(dis);
            // The count is read before the class is resolved, so a skipped referrer still consumes
            // its bytes and the stream stays aligned.
            int numInstances = dis.readInt();
            IClassInfo refererClass;
            try
            {
                refererClass = getClassInfo(classRef);
                instances[k] = numInstances;
                referrerClasses[k] = refererClass;
                k++;
            }
            catch (GarbageCollectedException e)
            {
                MlpUtil.logger().log(Level.WARNING, "Skipped GCd referrer type " + classRef, e);
            }
        }
        // Shrink the arrays if referrer types were skipped
        if (k < n)
        {
            int[] newInstances = new int[k];
            System.arraycopy(instances, 0, newInstances, 0, k);
            instances = newInstances;
            IClassInfo[] newReferrerClasses = new IClassInfo[k];
            System.arraycopy(referrerClasses, 0, newReferrerClasses, 0, k);
            referrerClasses = newReferrerClasses;
        }
        return factory.createPointToTypeInfo(referredClass, referredTypeInstances, 
                instances, referrerClasses, totalRef);
    }
    
    /**
     * Answered from the info cache; no request is sent.
     */
    @SuppressWarnings("unused")
    public ITypeHeapInfo<IClassInfo> getLastTypeHeapInfo(IClassInfo classInfo, Policy policy)
    {
        return infoCache.getLastTypeHeapInfo(classInfo);
    }
    
    /**
     * Looks up the last histogram by class name; null before any histogram has been parsed or when
     * the name was absent. The value can be a JoinedTypeHeapInfo when several classes reported the
     * same name.
     */
    public ITypeHeapInfo<?> getLastTypeHeapInfo(String refType, Policy policy)
    {
        return (lastHeapInfoMap != null ? lastHeapInfoMap.get(refType) : null);
    }
    
    /**
     * Reads a total size, a count n, then n entries of class ref, instance count, size and growth
     * rate; an empty body gives null and leaves lastHeapInfoMap unchanged. Entries whose class was
     * garbage collected are dropped entirely, so the summed instances and growth rates cover only
     * resolved classes while totalSize is the server's figure. The time stamp is the client's
     * parse time.
     */
    protected IHeapHistogram parseHeapUsage(DataInputStream dis, double histogramCutoff)
        throws IOException, SpiException
    {
        if (dis.available() == 0) return null;
    
        long totalSize = dis.readLong();
        int n = dis.readInt();
        long time = System.currentTimeMillis();
        List<ITypeHeapInfo<IClassInfo>> infos = new ArrayList<ITypeHeapInfo<IClassInfo>>(n);
        // Insertion order keeps the server's entry order in the per-name map.
        Map<String, ITypeHeapInfo<?>> typeMap = new LinkedHashMap<String, ITypeHeapInfo<?>>(n * 2);
        int totalNumInstances = 0;
        float totalGrowthRate = 0f;
        for (int i = 0; i < n; i++)
        {
            IClassRef classRef = parseClassRef(dis);
            int numInstances = dis.readInt();
            long size = dis.readLong();
            float growthRate = dis.readFloat();
            try
            {
                IClassInfo ci = getClassInfo(classRef);
                String refType = ci.getName();
                totalNumInstances += numInstances;
                totalGrowthRate += growthRate;
                ITypeHeapInfo<IClassInfo> newInfo = factory.createTypeHeapInfo(ci, numInstances, size,
                        growthRate, time);
                // Classes with the same name are merged per name: the first entry is stored as is,
                // the second turns it into a JoinedTypeHeapInfo holding both, later ones are added
                // to it; a stored entry of any other type is kept unchanged.
                ITypeHeapInfo<? extends INamedType> storedInfo = typeMap.get(refType);
                if (storedInfo == null)
                {
                    typeMap.put(refType, newInfo);
                }
                else if (storedInfo instanceof JoinedTypeHeapInfo)
                {
                    ((JoinedTypeHeapInfo)storedInfo).add(newInfo);
                }
                else if (storedInfo instanceof TypeHeapInfo)
                {
                    JoinedTypeHeapInfo joinedInfo = new JoinedTypeHeapInfo(refType, time);
                    joinedInfo.add((TypeHeapInfo) storedInfo);
                    joinedInfo.add(newInfo);
                    typeMap.put(refType, joinedInfo);
                }
                // Each class is filtered on its own, even when merged by name; with totalSize
                // 1,000,000 and cutoff 0.001, an entry of size 1000 (ratio 0.001) is listed and
                // one of 999 is not, though both stay in typeMap.
                double ratio = (double) size / totalSize;
                if (ratio >= histogramCutoff)
                {
                    infos.add(newInfo);
                }
            }
            catch (GarbageCollectedException e)
            {
                // Class has been GC'd, ignore.
            }
        }
        
        lastHeapInfoMap = typeMap;
        // The raw cast lets the map's values be passed as the collection type the factory expects.
        return factory.createHeapHistogram(
                totalNumInstances, totalSize, totalGrowthRate, time, infos,
                (Collection<ITypeHeapInfo<? extends INamedType>>)(Collection)typeMap.values());
    }

    protected abstract IFieldValue[] parseFieldValues(DataInputStream dis, boolean onlyStatics) 
        throws IOException, GarbageCollectedException, SpiException;

    protected abstract IMethodInfo parseMethodInfo(DataInputStream dis)
        throws IOException, GarbageCollectedException, SpiException;

    /**
     * Reads one boxed value for a JVM type descriptor letter: B, Z, S, C, I, J, F, D consume 1, 1,
     * 2, 2, 4, 8, 4 and 8 bytes. Reference descriptors and any other letter throw
     * IllegalArgumentException without consuming input.
     */
    protected Object readPrimitive(DataInputStream dis, char type) throws IOException
    {
        switch (type)
        {
            case 'B':
                return dis.readByte();
            case 'Z':
                return dis.readBoolean();
            case 'S':
                return dis.readShort();
            case 'C':
                return dis.readChar();
            case 'I':
                return dis.readInt();
            case 'J':
                return dis.readLong();
            case 'F':
                return new Float(dis.readFloat());
            case 'D':
                return new Double(dis.readDouble());
            default:
                throw new IllegalArgumentException("Type '" + type 
                     + "' is not a known primitive type");
        }
    }
    
    protected abstract ITrace[] parseAllocTraces(DataInputStream dis)
        throws IOException, GarbageCollectedException, SpiException;

    protected abstract IObjectInfo parseObject(DataInputStream dis)
        throws IOException, GarbageCollectedException, SpiException;

    protected abstract IObjectInfo parseObject(DataInputStream dis,
        IClassInfo classInfo) throws IOException, SpiException;

    protected abstract IObjectSpecifier parseObjectSpec(DataInputStream dis)
        throws IOException, SpiException;

    protected abstract IClassInfo parseClass(DataInputStream dis)
        throws IOException, GarbageCollectedException, SpiException;

    protected abstract IClassRef parseClassRef(DataInputStream dis)
        throws IOException, SpiException;

    /**
     * Daemon thread, so it does not keep the JVM alive, that reads asynchronous replies from the
     * channel in a loop and hands them to the registered callbacks. Callback setters and dispatch
     * share this thread object's lock, so replacing a callback waits for a delivery in progress.
     */
    protected class AsyncCallbackThread extends Thread
    {
        private AllocTraceCallback allocTraceCallback;
        private TrendAnalysisCallback trendCallback;
        private DisconnectCallback disconnectCallback;
        private CommunicationChannel commChannel;
        
    	public AsyncCallbackThread(CommunicationChannel commChannel)
        {
            this.commChannel = commChannel;
            setName("MemLeak Async Callback Thread");
            setDaemon(true);
        }

    	public synchronized void setAllocTraceCallback(AllocTraceCallback atc)
        {
            allocTraceCallback = atc;
        }
        
        public synchronized AllocTraceCallback getAllocTraceCallback()
        {
            return allocTraceCallback;
        }
    
        public synchronized void setTrendCallback(TrendAnalysisCallback tac)
        {
            trendCallback = tac;
        }
    
        public synchronized TrendAnalysisCallback getTrendCallback()
        {
            return trendCallback;
        }
    
        public synchronized void setDisconnectCallback(DisconnectCallback disconnectCallback)
        {
            this.disconnectCallback = disconnectCallback;
        }
    
        public DisconnectCallback getDisconnectCallback()
        {
            return disconnectCallback;
        }
    
        /**
         * Any exception from waitForAsyncReply ends the thread; the disconnect callback is told
         * unless the channel reports the closure as intentional.
         */
        public void run()
        {
            try
            {
                while (true)
                {
                    ServerResponse resp = commChannel.waitForAsyncReply();
                    doResponse(resp);
                }
            }
            catch (ConnectionClosedException cce)
            {
                if (!cce.isIntentionallyClosed())
                {
                    doDisconnect(cce);
                }
            }
            catch (Exception ex)
            {
                doDisconnect(ex);
            }
        }
        
        /**
         * Parsing happens under the lock, so a trend or trace callback cannot be swapped out
         * between the null check and the delivery. A trend histogram is parsed with the current
         * cutoff and also replaces lastHeapInfoMap. Failures inside parsing or the callback are
         * logged and the loop continues.
         */
        private void doResponse(ServerResponse resp)
        {
            try
            {
                switch (resp.getType())
                {
                    case REQ_HEAP_HISTOGRAM_R26:
                    case REQ_HEAP_HISTOGRAM_R28:
                        synchronized(this)
                        {
                            if (trendCallback != null)
                            {
                                IHeapHistogram hh = parseHeapUsage(resp.createDataInputStream(),
                                        histogramCutoff);
                                trendCallback.receiveHeapHistogram(hh);
                            }
                            else
                            {
                                System.err.println("No TrendAnalysisCallback registered");
                            }
                        }
                        break;
                    case REQ_ALLOC_TRACES_R26:
                    case REQ_ALLOC_TRACES_R28:
                        synchronized(this)
                        {
                            if (allocTraceCallback != null)
                            {
                                ITrace[] traces = parseAllocTraces(resp.createDataInputStream());
                                allocTraceCallback.receiveAllocTraces(traces);
                            }
                            else
                            {
                                System.err.println("No AllocTraceCallback registered");
                            }
                        }
                        break;
                    default:
                        System.err.println("Unknown asynchronous respsonse of type: " + resp.getType());
                }
            }
            catch (Exception e)
            {
                MlpUtil.logger().log(Level.WARNING,
                        "Exception while processing asynchronous callback for type: " + resp.getType(), e);
            }
        }
        
        /**
         * Synchronized with the setters, so a disconnect callback being replaced is either fully
         * old or fully new when invoked.
         */
        private synchronized void doDisconnect(Exception ex)
        {
            if (disconnectCallback != null)
            {
                disconnectCallback.disconnectEvent(ex);
            }
        }
    }

}
