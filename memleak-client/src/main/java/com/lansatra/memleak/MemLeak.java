package com.lansatra.memleak;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The main class containing methods for controlling and using
 * MemLeak and VisualVM plugins. This class provides in particular
 * the following features:
 * <ul>
 * <li>A <em>Heap histograms</em> to monitor running
 * applications.</li>
 * <li><em>Type-to</em>-info to determine which data types that
 * point to a certain type.</li>
 * <li>Instance level reference search to determine why one instance
 * from a particular type cannot be garbage collected.</li>
 * <li>Display the largest arrays within the data type specified.</li>
 * <li>Visualize the relations to instances of an instance specified, 
 * including the keep-alive size of these.</li>
 * <li>Allocation Tracing.</li>
 * </ul>
 */
public class MemLeak {
	/**
	 * This is the binary fork port of the MemLeak server.
	 */
	private int serverPort;
	/**
	 * This is the communication channel which is used by 
	 * <code>MemLeak</code> to communicate requests and 
	 * responses from and to the server.
	 */
	private CommunicationChannel channel;
	/**
	 * This is the thread onto which all asynchronous callbacks are 
	 * invoked such as Heap histograms and Allocation Traces.
	 */
	private AsyncCallbackThread callbackThread;

	/**
	 * The value to highlight an invalid object id.
	 */
	public static final int OBJECT_ID_INVALID = -1;
	/**
	 * The value to highlight a null object 
	 * reference, for example an unassigned field.
	 */
	public static final int OBJECT_ID_NULL = -2;

	/**
	* The cutoff percent to use for a histogram.
	*/
	private double histogramCutoff = 0.001;

	/**
	 * Constructor. Will attempt to connect to the MemLeak/VisualVM enabled JVM given.
	 * @param host Host address of the machine running the MemLeak or VisualVM enabled Java program.
	 * @param port Port number that the MemLeak/VisualVM enabled process is listening to.
	 * @throws IOException Throws if an input/output error occur when attempting to connect.
	 */
	public MemLeak(String host, int port) throws IOException {
		this.serverPort = port;
		// The channel must exist before the callback thread is built, since the thread keeps its
		// own reference to it and starts reading asynchronous replies at once.
		this.channel = new CommunicationChannel(host, port);

		// The thread is a daemon, so it never keeps the JVM alive on its own; it ends when the
		// channel closes or a read fails.
		callbackThread = new AsyncCallbackThread(channel);
		callbackThread.start();
	}

	/**
	 * @return Returns the MemLeak/Visualvm server's binary fork port.
	 */
	public int getServerPort() {
		return serverPort;
	}

	/**
	 * Sets the object implementing the TrendAnalysisCallback 
	 * interface. Heap histograms will be recurringly delivered
	 *  to this object.
	 * @param cb Specifies the implemenation of 
	 * <code>TrendAnalysisCallback</code> to deliver heap
	 *  histograms to when enabled. null is allowed 
	 *  which disables trend analysis and clears the reference.
	 * @throws IOException  Throws if an input/output error occur 
	 * when communicating with the server.
	 */
	public void setTrendAnalysisCallback(TrendAnalysisCallback cb) throws IOException {
		// Trend analysis is stopped on the server before the callback is cleared, so no further
		// histograms are sent for a callback that is gone.
		if (cb == null) {
			setTrendAnalysisEnabled(false);
		}
		callbackThread.setTrendCallback(cb);
	}

	/**
	 * Starts or stops the trend analysis depending 
	 * on the boolean given as argument. Starting requires that 
	 * a TrendAnalysisCallback has been set first, set 
	 * using the 'setTrendAnalysisCallback' method.
	 * @param enabled Indicates if heap histograms 
	 * should be generated and sent to the callback object provided
	 * , <code>true</code> or stopped, <code>false</code>.
	 * @throws IOException Throws if an input/output error occur when
	 *  communicating with the server.
	 * @throws IllegalStateException Throws if enabling and no TrendAnalysisCallback has been set.
	 */
	public void setTrendAnalysisEnabled(boolean enabled) throws IOException, IllegalStateException {
		// This check runs before the connection check, so enabling without a callback throws even
		// when disconnected.
		if (enabled && callbackThread.getTrendCallback() == null) {
			throw new IllegalStateException("No callback has been registered");
		}
		// Once disconnected, channel is null, so every request path that might run after destroy
		// returns early here instead of dereferencing it.
		if (!isConnected()) return;

		// Request 2 carries the enabled flag; the reply body is not read, only awaited.
		ServerRequest req = new ServerRequest(2);
		req.addArgument(enabled);
		channel.postRequestAndWait(req);
	}

	/**
	 * Indicates if heap histograms are currently being generated and delivered to the callback object 
	 * implementing the TrendAnalysisCallback interface, registered via the 'setTrendAnalysisCallback' method.
	 * @return Returns true if heap histograms are being delivered as requested, false if not connected.
	 * @throws IOException Throws if an input/output error occur when communicating with the server.
	 * @throws MemLeakServerException Throws if an error occurred when processing the request on the server side. 
	 */
	public boolean isTrendAnalysisEnabled() throws IOException, MemLeakServerException {
		if (!isConnected()) return false;

		ServerRequest req = new ServerRequest(3);
		ServerResponse resp = channel.postRequestAndWait(req);

		DataInputStream in = resp.createDataInputStream();
		return in.readBoolean();
	}

	/**
	 * Get a heap histogram 'on-demand' as often as it is called.
	 * @return Returns a HeapHistogram object, or <code>null</code> if not connected or no reply data occurred.
	 * @throws IOException Throws if an input/output error occurs when communicating with the server.
	 * @throws MemLeakServerException Throws if an error occurred when processing the request on the server side.
	 */
	public HeapHistogram getHeapHistogram() throws IOException, MemLeakServerException {
		if (!isConnected()) return null;

		ServerRequest req = new ServerRequest(1);
		ServerResponse resp = channel.postRequestAndWait(req);

		// The cutoff is applied on the client while parsing, so the server still sends every
		// class; changing the cutoff affects only later histograms.
		return parseHeapUsage(resp.createDataInputStream(), histogramCutoff);
	}

	/**
	 * 
	 * Sets the cutoff for creating a histogram.
	 * A histogram will list all classes with a fraction of the heap size of at least the cutoff.
	 * 
	 * @param histogramCutoff is the cutoff as a fraction between 0 and 1.
	 * 
	 * @throws IllegalArgumentException If the cutoff is outside the range 0 to 1.
	 */
	public void setHistogramCutoff(double histogramCutoff) throws IllegalArgumentException {
		// Both ends are inclusive: 0 keeps every class, and 1 keeps only a class holding the whole
		// heap.
		if ((histogramCutoff < 0) || (histogramCutoff > 1)) {
			throw new IllegalArgumentException("The histogram cutoff must be between 0 and 1."
					+ " It was being set to " + histogramCutoff + ".");
		}
		this.histogramCutoff = histogramCutoff;
	}


	/**
	 * Returns the cutoff currently used for creating histograms. The histograms will
	 *  list all classes with a fraction of the heap size of at least the cutoff. 
	 * @return The cutoff currently used for histograms, a value between 0 and 1. 
	 */
	public double getHistogramCutoff() {
		return histogramCutoff;
	}

	/**
	 * Return information regarding the types that refer to 
	 * a specific type corresponding to the type name provided.
	 * @param type The full name of the type 
	 * to determine referrers from.
	 * @return Return information regarding the types that refer to a specific type 
	 * corresponding to the type name provided.
	 * @throws IOException
	 * @throws MemLeakServerException 
	 */
	public PointToTypeInfo getTypesPointingTo(String type) throws IOException,MemLeakServerException {
		// Unlike the histogram and trend queries, this method has no connection check, so after
		// destroy the null channel causes a NullPointerException.
		ServerRequest req = new ServerRequest(4);
		req.addArgument(type);

		ServerResponse resp = channel.postRequestAndWait(req);
		return parseTypesPointingTo(resp.createDataInputStream());
	}

	/**
	 * Requests information on the largest arrays of the type 
	 * corresponding to <code>type</code>.
	 * @param type The type descriptor of the array, ie. [I.
	 * @return The result as a list of <code>ArraySizeInfo</code> objects.
	 * @throws IOException
	 * @throws IllegalArgumentException If the type is not an array type.
	 * @throws MemLeakServerException 
	 */
	public ArraySizeInfo[] getLargestArrays(String type) throws IOException,IllegalArgumentException,MemLeakServerException  {
		// A null type throws NullPointerException here rather than IllegalArgumentException.
		if (!type.startsWith("[")) {
			throw new IllegalArgumentException("type argument does not denote an array type.");
		}
		ServerRequest req = new ServerRequest(5);
		req.addArgument(type);

		ServerResponse resp = channel.postRequestAndWait(req);
		return parseLargestArrays(resp.createDataInputStream());
	}

	/**
	 * Requesting information regarding which instances that refer to an object, given the object id.
	 * @param id the object id value, of the object to get references for.
	 * @return The result as an object of class <code>InstanceReferrers</code>.
	 * @throws IOException
	 * @throws MemLeakServerException 
	 */
	public InstanceReferrers getInstancesPointingTo(int id) throws IOException,MemLeakServerException {
		ServerRequest req = new ServerRequest(6);
		req.addArgument(id);

		ServerResponse resp = channel.postRequestAndWait(req);
		return parseInstancePointingTo(resp.createDataInputStream());
	}

	/**
	 * Get the objects that are related to an object specified in the fromType argument, by an instance of toType. This 
	 * method can be described as instances of <code>toType</code> owned by <code>fromType</code> instances. Note that 
	 * this query may be time-consuming.
	 * @param fromType The type of the instance that we are interested in, such as, java.util.HashMap.
	 * @param toType The type of the instances that we want to discover as owned by the <code>fromType</code>, 
	 * for example, java.util.HashMap.Node specified to search for all instances of java.util.HashMap.Node that java.util.HashMap objects hold.
	 * @param maxRelations The maximum number of relations to search for since this query may be time-consuming.
	 * @param stopAt If the keep alive size of the <code>fromType</code> instances has reached at least this value then we will stop this query immediately. 
	 * May be used to limit the work done on the server-side.
	 * @param maxTime The maximum time we allow this query to execute in milliseconds before it stops with the results accumulated so far.
	 * @return An object of class InstanceRelationships representing the result of this query.
	 * @throws IOException
	 * @throws MemLeakServerException 
	 */
	public InstanceRelationships getInstanceRelationships(String fromType, String toType, int maxRelations, long stopAt, int maxTime) throws IOException,MemLeakServerException {
		// Arguments are written in this fixed order, which must match what the server reads:
		// fromType, toType, maxRelations, stopAt, maxTime.
		ServerRequest req = new ServerRequest(7);
		req.addArgument(fromType);
		req.addArgument(toType);
		req.addArgument(maxRelations);
		req.addArgument(stopAt);
		req.addArgument(maxTime);

		ServerResponse resp = channel.postRequestAndWait(req);
		return parseInstanceRelationsships(resp.createDataInputStream());
	}

	/**
	 * Gets the keep alive size of one object specified by the 
	 * 'objectId' argument. Will stop when the size 
	 * of the keep alive-tree is larger than the value of
	 *  the 'stopAt' argument which may be used to limit this query.
	 * @param objectId The object id value specifying which object to get the keep alive size for.
	 * @param stopAt The value that the keep alive tree is allowed to reach before this 
	 * query should be stopped, useful to limit the resources used by this query on the server side.
	 * @return The keep-alive-size in bytes the given <code>objectId</code>.
	 * @throws IOException
	 * @throws MemLeakServerException 
	 */
	public long getKeepAliveSizeOf(int objectId, long stopAt) throws IOException,MemLeakServerException {
		ServerRequest req = new ServerRequest(9);
		req.addArgument(objectId);
		req.addArgument(stopAt);

		ServerResponse resp = channel.postRequestAndWait(req);
		DataInputStream dis = resp.createDataInputStream();
		return dis.readLong();
	}

	/**
	 * Gets the field values for the object associated with the id in the <code>objectId</code> parameter.
	 * @param objectId The id value of the object to fetch the fields for.
	 * @return The field values as an array, or <code>null</code> if the reply contained no data.
	 * @throws IOException
	 * @throws IllegalArgumentException If an object id not valid for this operation is specified.
	 * @throws MemLeakServerException 
	 */
	public FieldValue[] getFieldValues(int objectId) throws IOException,IllegalArgumentException,MemLeakServerException {
		// Both sentinel ids are rejected before any request is sent, since neither refers to a
		// real object on the server.
		if (objectId == OBJECT_ID_NULL || objectId == OBJECT_ID_INVALID) {
			throw new IllegalArgumentException("object id is not valid for getFieldValues");
		}
		ServerRequest req = new ServerRequest(10);
		req.addArgument(objectId);

		ServerResponse resp = channel.postRequestAndWait(req);
		return parseFieldValues(resp.createDataInputStream());
	}

	/**
	 * Gets the length of the array associated with the id in the <code>objectId</code> parameter.
	 * @param objectId The id value of the array object.
	 * @return The length of the array.
	 * @throws IOException
	 * @throws IllegalArgumentException If an object id not valid for this operation is specified.
	 * @throws MemLeakServerException 
	 */
	public int getArrayLength(int objectId) throws IOException,IllegalArgumentException,MemLeakServerException {
		if (objectId == OBJECT_ID_NULL || objectId == OBJECT_ID_INVALID) {
			throw new IllegalArgumentException("object id is not valid for getArrayLength");
		}
		ServerRequest req = new ServerRequest(14);
		req.addArgument(objectId);

		ServerResponse resp = channel.postRequestAndWait(req);

		DataInputStream dr = resp.createDataInputStream();
		return dr.readInt();
	}

	/**
	 * Gets the data from an array associated with the id in the <code>objectId</code> parameter.
	 * @param objectId The id value of the array object.
	 * @param from The first array index to get data from.
	 * @param len The amount of array elements to get. Can be 0.
	 * @return The array elements.
	 * @throws IOException
	 * @throws IllegalArgumentException If an object id not valid for this operation is specified,
	 * or if <code>from</code> or <code>len</code> is negative.
	 * @throws MemLeakServerException 
	 */
	public Value[] getArrayData(int objectId,int from,int len) throws IOException,IllegalArgumentException,MemLeakServerException  {
		if (objectId == OBJECT_ID_NULL || objectId == OBJECT_ID_INVALID) {
			throw new IllegalArgumentException("object id is not valid for getArrayData");
		}
		// Zero is allowed for either value; a zero len asks for an empty slice.
		if (from < 0 || len < 0) {
			throw new IllegalArgumentException("parameters from and len have to be >= 0");
		}
		ServerRequest req = new ServerRequest(15);
		req.addArgument(objectId);
		req.addArgument(from);
		req.addArgument(len);

		ServerResponse resp = channel.postRequestAndWait(req);

		return parseArrayData(resp.createDataInputStream());
	}

	/**
	 * Turns on allocation tracing for instances of 'type'. Only one allocation tracing session can be active at the same time. 
	 * Traces will be delivered every 'reportInterval' traced instances or when 'pollAllocationTraces' is called.
	 * @param type Determines what type to trace allocation points for.
	 * @param bufferSize The size of the buffer to use for tracing.
	 * @param reportInterval How frequently to return alloc traces.
	 * @param callback AllocTraceCallback Method used to deliver the traces. Will be called asynchronously!
	 * @throws IOException
	 * @throws IllegalStateException Throws if alloc trace is already enabled.
	 * @throws MemLeakServerException An exception thrown on a server-side error occuring during this operations processing.
	 */
	public void enableAllocTracesForClass(String type,int bufferSize,int reportInterval, AllocTraceCallback callback) throws IOException,IllegalStateException,MemLeakServerException {
		// This costs a round trip; isAllocTracesEnabled returns false when disconnected, so the
		// check passes and the later request then fails on the null channel.
		if (isAllocTracesEnabled()) {
			throw new IllegalStateException("alloc traces are already enabled");
		}
		// The callback is registered before the server is asked to start, so traces that arrive
		// right after enabling already have a receiver.
		callbackThread.setAllocTraceCallback(callback);

		ServerRequest req = new ServerRequest(16);
		req.addArgument(type);
		req.addArgument(bufferSize);
		req.addArgument(reportInterval);

		ServerResponse r = channel.postRequestAndWait(req);
		// If the server refuses, the callback set above stays registered.
		if (r.isServerError()) {
			throw new MemLeakServerException(r.getServerErrorMessage());
		}
	}

	/**
	 * This method will flush any existing traces that have not yet been returned.
	 * @throws IOException
	 * @throws IllegalStateException If alloc trace is not enabled.
	 * @throws MemLeakServerException An exception thrown on a server-side error occuring during this operations processing.
	 */
	public void pollAllocationTraces() throws IOException,IllegalStateException,MemLeakServerException{
		// Polling makes the server flush its buffered traces; they arrive later as asynchronous
		// type 19 replies, not in this response.
		if (!isAllocTracesEnabled()) {
			throw new IllegalStateException("alloc traces are not enabled");
		}

		ServerRequest req = new ServerRequest(22);
		ServerResponse r = channel.postRequestAndWait(req);
		if (r.isServerError()) {
			throw new MemLeakServerException(r.getServerErrorMessage());
		}
	}

	/**
	 * Indicates if allocation tracing is active.
	 * @return Returns <code>true</code> if allocation tracing is active, <code>false</code> if not connected.
	 * @throws IOException
	 * @throws MemLeakServerException An exception thrown on a server-side error occuring during this operations processing.
	 */
	public boolean isAllocTracesEnabled() throws IOException,MemLeakServerException {
		if (!isConnected()) return false;

		ServerRequest req = new ServerRequest(18);
		ServerResponse resp = channel.postRequestAndWait(req);

		DataInputStream in = resp.createDataInputStream();
		return in.readBoolean();
	}

	/**
	 * Stops allocation tracing immediately. Does nothing if not connected.
	 * @throws IOException
	 */
	public void disableAllocTraces() throws IOException {
		if (!isConnected()) return;
		ServerRequest req = new ServerRequest(17);
		channel.postRequestAndWait(req);
	}

	/**
	 * Sets the frequency that traces are returned to the callback registered via the enableAllocTracesForClass() method.
	 * @param reportInterval Chooses how often to return traces.
	 * @throws IOException
	 */
	public void setAllocTraceFrequency(int reportInterval) throws IOException {
		// No connection check, so a call after destroy fails on the null channel.
		ServerRequest req = new ServerRequest(20);
		req.addArgument(reportInterval);

		channel.postRequestAndWait(req);
	}

	/**
	 * Gets the frequency that traces are returned to the callback registered via the enableAllocTracesForClass() method.
	 * @return The reportInterval set using the setAllocTraceFrequency method.
	 * @throws IOException
	 * @throws MemLeakServerException An exception thrown on a server-side error occuring during this operations processing.
	 */
	public int getAllocTraceFrequency() throws IOException,MemLeakServerException {
		ServerRequest req = new ServerRequest(21);
		ServerResponse resp = channel.postRequestAndWait(req);

		DataInputStream in = resp.createDataInputStream();
		return in.readInt();
	}

	/**
	 * Requests a full garbage collection on the server.
	 * @throws IOException
	 */
	public void doFullGC() throws IOException{
		ServerRequest req = new ServerRequest(23);
		channel.postRequestAndWait(req);
	}

	/**
	 * Releases the given object id on the server.
	 * @param objectId The object id to release.
	 * @throws IOException
	 */
	public void deleteObjectId(int objectId) throws IOException{
		ServerRequest req = new ServerRequest(8);
		req.addArgument(objectId);
		channel.postRequestAndWait(req);
	}

	/**
	 * Disconnect from the server if connected and clear all datastructures so that this object is unusable.
	 * @throws IOException if there is a problem disconnecting.
	 */
	public void destroy() throws IOException{
		// Callbacks are cleared before disconnecting so that replies still being dispatched during
		// shutdown find no receiver.
		callbackThread.setTrendCallback(null);
		callbackThread.setAllocTraceCallback(null);

		disconnect();
		// The disconnect callback is cleared only after disconnect, which may let it still be
		// notified while the channel shuts down.
		callbackThread.setDisconnectCallback(null);
	}

	/**
	 * Sets the object implementing interface if you want to be notified in case the server disconnects..
	 * @param disconnectCallback A method to call on disconnect.
	 */
	public void setDisconnectCallback(DisconnectCallback disconnectCallback) {
		callbackThread.setDisconnectCallback(disconnectCallback);
	}

	/**
	 * The channel is set to null even when disconnect succeeds, which is what makes isConnected
	 * false from then on.
	 */
	private void disconnect() throws IOException {
		if (channel != null) {
			channel.disconnect();
		}
		channel = null;
	}

	public boolean isConnected() {
		if (channel == null) return false;
		return channel.isConnected();
	}

	// PARSER METHODS ...

	private static PointToTypeInfo parseTypesPointingTo(DataInputStream dr) throws IOException  {
		// An empty reply means no data, and the caller gets null instead of an EOFException.
		if (dr.available() == 0) return null;

		// The order is the referred type, its instance count, the total reference count, then n
		// pairs of referrer name and count.
		String referredType = dr.readUTF();
		int referredTypeInstances = dr.readInt();
		int totalRef = dr.readInt();
		int n = dr.readInt();
		int[] instances = new int[n];
		String[] referrers = new String[n];
		for (int i = 0;i < n;i++){
			referrers[i] = dr.readUTF();
			instances[i] = dr.readInt();
		}

		return new PointToTypeInfo(referredType, referredTypeInstances, instances, referrers, totalRef);
	}

	private static HeapHistogram parseHeapUsage(DataInputStream dr, double histogramCutoff) throws IOException {
		if (dr.available() == 0) return null;

		long totalSize = dr.readLong();
		int n = dr.readInt();
		long time = System.currentTimeMillis();
		HeapHistogram hh = new HeapHistogram(totalSize, time);
		for (int i = 0;i < n;i++){
			String className = dr.readUTF();
			int numberOfInstances = dr.readInt();
			long sizeOfInstances = dr.readLong();
			float growthRate = dr.readFloat();
			// The ratio uses the server's total size, so the cutoff compares against the whole
			// heap. For example, 2,000 bytes out of 1,000,000 gives 0.002, which passes the
			// default cutoff of 0.001. A total size of zero gives NaN or infinity, and NaN never
			// passes.
			double ratio = sizeOfInstances / (double)hh.getTotalSize();
			if (ratio >= histogramCutoff) {
				hh.addTypeInfo(new TypeInfo(className, numberOfInstances, sizeOfInstances, growthRate));
			}
		}
		return hh;
	}

	private static ArraySizeInfo[] parseLargestArrays(DataInputStream dr) throws IOException {
		if (dr.available() == 0) return null;

		int n = dr.readInt();
		ArraySizeInfo[] asi = new ArraySizeInfo[n];
		for (int i = 0; i < n; i++){
			int objectId = dr.readInt();
			long size = dr.readLong();
			// The timestamp is the client's parse time, taken for each entry, not a time sent by
			// the server.
			long time = System.currentTimeMillis();
			asi[i] = new ArraySizeInfo(objectId, size, time);
		}

		return asi;
	}

	private static InstanceReferrers parseInstancePointingTo(DataInputStream dr) throws IOException {

		if (dr.available() == 0) return null;

		// we do not know the size of these variables before we start reading
		ArrayList objectinfos = new ArrayList();
		ArrayList staticfields = new ArrayList();
		ArrayList threadroots = new ArrayList();
		int globalHandles = 0;

		int tag;
		// The stream is a sequence of tagged records ending with -1. Each tag below is a negative
		// int written in hex, so none of them can clash with the -1 terminator.
		while ((tag = dr.readInt()) != -1){
			switch (tag){
			case 0xfffffffe:
			{
				int objectId = dr.readInt();
				String className = dr.readUTF();
				objectinfos.add(new ObjectInfo(objectId, className));
				break;
			}
			case 0xfffffffd:
			{
				String clz = dr.readUTF();
				String fieldName = dr.readUTF();
				int classObjectId = dr.readInt();
				StaticField sf = new StaticField(fieldName, classObjectId, clz);
				staticfields.add(sf);
				break;
			}
			case 0xfffffffc:
			{
				String tname = dr.readUTF();
				String clz = dr.readUTF();
				String mtd = dr.readUTF();
				String desc = dr.readUTF();
				ThreadRoot tr = new ThreadRoot(tname, clz, mtd, desc);
				threadroots.add(tr);
				break;
			}
			case 0xfffffffb:
				// Global handle records have no body; only their count is kept.
				globalHandles++;
				break;

			// An unknown tag is skipped without reading its body, so any body it has would be read
			// as the next tag.
			default:
				break;
			}
		}
		ObjectInfo[] ois = (ObjectInfo[])objectinfos.toArray(new ObjectInfo[0]);
		StaticField[] staticFields = (StaticField[])staticfields.toArray(new StaticField[0]);
		ThreadRoot[] threadRoots = (ThreadRoot[])threadroots.toArray(new ThreadRoot[0]);

		return new InstanceReferrers(ois, staticFields, threadRoots, globalHandles);
	}

	private static InstanceRelationships parseInstanceRelationsships(DataInputStream dr) throws IOException {
		if (dr.available() == 0) return null;

		boolean timedout = dr.readBoolean();
		int fromid;
		ArrayList ar = new ArrayList();
		// Pairs of id and keep-alive size follow the timeout flag, until an id of -1.
		while ((fromid = dr.readInt()) != -1){
			long keepAliveSize = dr.readLong();
			RelationshipInfo rel = new RelationshipInfo(fromid, keepAliveSize);
			ar.add(rel);
		}
		RelationshipInfo[] ris = (RelationshipInfo[])ar.toArray(new RelationshipInfo[ar.size()]);

		return new InstanceRelationships(ris, timedout);
	}

	private static FieldValue[] parseFieldValues(DataInputStream dr) throws IOException {
		if (dr.available() == 0) return null;

		int count = dr.readInt();
		FieldValue[] fvs = new FieldValue[count];
		for (int i = 0; i < count; i++){
			String cname = dr.readUTF();
			String fname = dr.readUTF();

			FieldValue fv = new FieldValue(new FieldName(cname, fname));
			// The type is sent for every field, since fields of one object can differ in type.
			char type = dr.readChar();

			readValue(dr, type, fv);
			fvs[i] = fv;
		}

		return fvs;
	}

	private static Value[] parseArrayData(DataInputStream dr) throws IOException {
		if (dr.available() == 0) return null;

		int count = dr.readInt();
		// All elements share one type code sent once, before the elements.
		char type = dr.readChar();

		Value[] vs = new Value[count];
		for (int i = 0; i < count; i++){
			vs[i] = new Value();
			readValue(dr, type, vs[i]);
		}
		return vs;
	}

	/**
	 * The type codes are the JVM descriptor letters. Both 'L' and '[' carry an object id and class
	 * name, and every other code carries one primitive value. On an unknown code nothing is read
	 * or set, so the stream is out of step for the rest of the data.
	 */
	private static void readValue(DataInputStream dr, char type, Value value) throws IOException {
		Object obj = null;
		ObjectInfo oi = null;
		switch (type){
		case 'B':
			obj = new Byte(dr.readByte());
			break;
		case 'C':
			obj = new Character(dr.readChar());
			break;
		case 'L':
		case '[':
		{
			int objectId = dr.readInt();
			String className = dr.readUTF();
			oi = new ObjectInfo(objectId, className);
			break;
		}
		case 'D':
			obj = new Double(dr.readDouble());
			break;
		case 'F':
			obj = new Float(dr.readFloat());
			break;
		case 'I':
			obj = new Integer(dr.readInt());
			break;
		case 'J':
			obj = new Long(dr.readLong());
			break;
		case 'S':
			obj = new Short(dr.readShort());
			break;
		case 'Z':
			obj = new Boolean(dr.readBoolean());
			break;
		default:
		{
			System.err.println("unknown object type: " + type);
			return;
		}
		}
		// Only the reference branches leave obj null, so oi is set whenever this else branch runs.
		if (obj != null) {
			value.setPrimitiveValue(obj);
		} else {
			value.setReference(oi);
		}
	}

	/**
	 * Each trace is its count and frame count, then for each frame the class, method, descriptor,
	 * file and line.
	 */
	private static Trace[] parseAllocTraces(DataInputStream dr) throws IOException{
		if (dr.available() == 0) return null;

		int traceCount = dr.readInt();
		Trace[] traces = new Trace[traceCount];
		for (int i = 0;i < traceCount;i++){

			int count = dr.readInt();
			int frameCount = dr.readInt();
			Location[] locs = new Location[frameCount];

			for (int j = 0;j < frameCount;j++){
				String clazz = dr.readUTF();
				String mth = dr.readUTF();
				String desc = dr.readUTF();
				String file = dr.readUTF();
				int line = dr.readInt();

				Location loc = new Location(clazz, mth, desc, file, line);
				locs[j] = loc;
			}
			traces[i] = new Trace(count, locs);
		}

		return traces;
	}

	/**
	 * This class is used for asynchronous callbacks to the 
	 * registered listeners if any. It waits for asynchronous
	 *  server replies and dispatches them to the matching callback.
	 * Reply type 1 corresponds to heap histograms 
	 * when trend analysis is used on the server side.
	 * Reply type 19 corresponds to 
	 * Allocation traces sent by the server.
	 *
	 */
	class AsyncCallbackThread extends Thread{
		private AllocTraceCallback allocTraceCallback;
		private TrendAnalysisCallback trendCallback;
		private DisconnectCallback disconnectCallback;

		private CommunicationChannel commChannel;

		public AsyncCallbackThread(CommunicationChannel commChannel) {
			this.commChannel = commChannel;
			this.setName("MemLeak Async Callback Thread");
			this.setDaemon(true);
		}

		public synchronized void setAllocTraceCallback(AllocTraceCallback atc) {
			allocTraceCallback = atc;
		}

		public AllocTraceCallback getAllocTraceCallback() {
			return allocTraceCallback;
		}

		public synchronized void setTrendCallback(TrendAnalysisCallback tac) {
			trendCallback = tac;
		}

		public TrendAnalysisCallback getTrendCallback() {
			return trendCallback;
		}

		public synchronized void setDisconnectCallback(DisconnectCallback disconnectCallback) {
			this.disconnectCallback = disconnectCallback;
		}

		public DisconnectCallback getDisconnectCallback() {
			return disconnectCallback;
		}

		public void run() {

			try {
				// The loop ends only through an exception. A closed connection ends quietly, and
				// any other failure is reported to the disconnect callback.
				while (true){
					ServerResponse resp = commChannel.waitForAsyncReply();
					doResponse(resp);
				}
			} catch (ConnectionClosedException e){
				// ignore
			} catch (Exception ex){
				doDisconnect(ex);
			}
		}

		private void doResponse(ServerResponse resp){
			try {
				switch (resp.getType()){

				case 19:
					// Dispatch holds the thread's lock, so a setter called during a delivery waits
					// until the callback returns, and after a setter returns no delivery to the
					// old callback is still running.
					synchronized (this){
						if (allocTraceCallback != null) {
							Trace[] traces = parseAllocTraces(resp.createDataInputStream());
							allocTraceCallback.receiveAllocTraces(traces);
						} else {
							System.err.println("No AllocTraceCallback registered");
						}
						break;
					}

				case 1:
					synchronized (this){
						if (trendCallback != null) {
							// This reads the outer histogramCutoff each time, so a change to the
							// cutoff also applies to pushed histograms.
							HeapHistogram hh = parseHeapUsage(resp.createDataInputStream(), histogramCutoff);
							trendCallback.receiveHeapHistogram(hh);
						} else {
							System.err.println("No TrendAnalysisCallback registered");
						}
						break;
					}

				default:
					System.err.println("Unknown asynchronous respsonse of type: " + resp.getType());
					break;
				}
			} catch (Exception e){
				System.err.println("Exception while processing asynchronous callback for type: " + resp.getType());
				e.printStackTrace();
			}
		}

		private synchronized void doDisconnect(Exception ex){
			if (disconnectCallback != null) {
				disconnectCallback.disconnectEvent(ex);
			}
		}
	}
}
