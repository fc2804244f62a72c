/*
 * Stand-in for the server side of the target JVM: one client connection of the memleak server
 * that lives inside the examined JVM. It speaks the memleak protocol (MLP) 2.x or 3.17 exactly as
 * the client library writes and reads it, and computes every answer from the live heap.
 */
package com.lansatra.memleak.agent;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves one MLP connection: reads requests (type = request number, id, length, payload), answers
 * each with a reply (type, error code, flags, id, length, payload), and pushes trend histograms
 * and allocation traces as async replies. Object ids are handed out per connection and kept (as
 * weak references) until deleted; class ids are the ids of the class objects.
 */
final class Connection extends Thread {
	// Request numbers (the client's RequestType ordinals).
	private static final int HEAP_HISTOGRAM_R26 = 1, SET_TREND_ENABLED = 2, IS_TREND_ENABLED = 3,
			TYPES_POINTING_TO_R26 = 4, LARGEST_ARRAYS_R26 = 5, INSTANCES_POINTING_TO_R26 = 6,
			INSTANCE_RELATIONSHIP_R26 = 7, DELETE_OBJID_R26 = 8, KEEP_ALIVE_SIZE_R26 = 9,
			FIELD_VALUES_R26 = 10, DISCONNECT = 11, ARRAY_LENGTH = 14, ARRAY_DATA_R26 = 15,
			ENABLE_ALLOC_TRACE_R26 = 16, DISABLE_ALLOC_TRACE = 17, IS_ALLOC_TRACE_ENABLED = 18,
			ALLOC_TRACES_R26 = 19, SET_ALLOC_TRACE_FREQ = 20, GET_ALLOC_TRACE_FREQ = 21,
			POLL_ALLOC_TRACES = 22, FULL_GC = 23, HEAP_HISTOGRAM_R28 = 24, TYPES_POINTING_TO_R28 = 25,
			LARGEST_ARRAYS_R28 = 26, INSTANCES_POINTING_TO_R28 = 27, INSTANCE_RELATIONSHIP_R28 = 28,
			DELETE_OBJIDS_R28 = 29, KEEP_ALIVE_SIZE_R28 = 30, FIELD_VALUES_R28 = 31, ARRAY_DATA_R28 = 32,
			ENABLE_ALLOC_TRACE_R28 = 33, ALLOC_TRACES_R28 = 34, GET_CAPABILITIES = 35,
			SET_AND_GET_PROTOCOL_VERBOSITY = 36, DELETE_ALL_OBJIDS = 37, PATHS_TO_ROOT = 38,
			INSTANCES_OF = 39, GET_CLASSES = 40, GET_OBJECT_META_DATA = 41, GET_CLASS_META_DATA = 42,
			GET_DISCARDED = 43, GET_BEHAVIORAL_REVISIONS = 44;
	// Error codes (the client's MlpErr ordinals).
	static final int ERR_UNSUPPORTED = 3, ERR_END_OF_PACKET = 4, ERR_ID_UNUSED = 6, ERR_ID_DISCARDED = 7,
			ERR_ID_NOT_CLASS = 8, ERR_ID_NOT_ARRAY = 9, ERR_INDEX_OUT_OF_BOUNDS = 10,
			ERR_PROCESSING_FAILED = 11, ERR_OPERATION_FAILED = 12;
	// Reply flags.
	private static final int FLAG_ASYNC = 0x1, FLAG_TIMED_OUT = 0x2, FLAG_COMPLEXITY = 0x4, FLAG_ELEMENTS = 0x8;
	// Verbosity levels (NO: ids only; NEW: in full the first time; ALL: always in full).
	private static final int NO = 0, NEW = 1, ALL = 2;
	// Tags in replies.
	private static final int TAG_END = -1, TAG_NULL = -2, TAG_REFERRER = -2, TAG_STATIC_FIELD = -3,
			TAG_THREAD_ROOT = -4, TAG_OBJECT = -17, TAG_CLASS = -18, TAG_ARRAY = -19;
	private static final int MAX_ARRAYS = 100;
	private static final BitSet SUPPORTED_R26 = bits(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14, 15, 16, 17, 18, 20,
			21, 22, 23);
	private static final BitSet SUPPORTED_R28 = bits(2, 3, 11, 14, 17, 18, 20, 21, 22, 23, 24, 25, 26, 27, 28,
			29, 30, 31, 32, 33, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44);

	/** A request's failure, answered with the error code and a message. */
	static final class MlpError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		MlpError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** One frame of an allocation trace. */
	record Frame(String className, String method, String descriptor, int modifiers, int line) {
	}

	private final Socket socket;
	private final DataOutputStream out;
	private final boolean v3;
	private volatile boolean closed;

	private final List<WeakReference<Object>> ids = new ArrayList<WeakReference<Object>>();
	private final Map<Integer, List<Integer>> idsByHash = new HashMap<Integer, List<Integer>>();
	private final BitSet sentFull = new BitSet();
	private final BitSet reportedDiscarded = new BitSet();
	private final Map<String, Class<?>> classesByName = new HashMap<String, Class<?>>();
	private int objectVerbosity = NEW, classVerbosity = NEW, loaderVerbosity = NEW;
	private int flags;

	private Map<Class<?>, Long> lastSizes;
	private long lastTime;
	private boolean trend;
	private Thread trendThread;

	private String traceClass;
	private int traceDepth;
	private int traceFrequency = 1;
	private int traceCount;
	private final Map<List<Frame>, Integer> traces = new LinkedHashMap<List<Frame>, Integer>();

	Connection(Socket socket, boolean v3) throws IOException {
		super("memleak server connection " + socket.getPort());
		this.socket = socket;
		this.v3 = v3;
		this.out = new DataOutputStream(socket.getOutputStream());
		ids.add(null); // ids start at 1
		setDaemon(true);
		Heap.own(this);
	}

	private static BitSet bits(int... nums) {
		BitSet b = new BitSet();
		for (int n : nums) {
			b.set(n);
		}
		return b;
	}

	@Override
	public void run() {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
			while (!closed) {
				int type = in.readInt();
				int id = in.readInt();
				byte[] payload = new byte[in.readInt()];
				in.readFully(payload);
				if (type == DISCONNECT) {
					break;
				}
				answer(type, id, payload);
			}
		} catch (IOException e) {
			// connection lost
		} finally {
			close();
		}
	}

	private synchronized void answer(int type, int id, byte[] payload) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(buf);
		int err = 0;
		String message = null;
		flags = 0;
		try {
			if (type < 0 || !(v3 ? SUPPORTED_R28 : SUPPORTED_R26).get(type)) {
				throw new MlpError(ERR_UNSUPPORTED, "Request " + type + " is not supported by MLP "
						+ (v3 ? "3.17" : "2"));
			}
			handle(type, new DataInputStream(new ByteArrayInputStream(payload)), o);
		} catch (MlpError e) {
			err = e.code;
			message = e.getMessage();
		} catch (EOFException e) {
			err = ERR_END_OF_PACKET;
			message = "Request " + type + " ended early";
		} catch (RuntimeException | LinkageError | OutOfMemoryError e) {
			err = ERR_PROCESSING_FAILED;
			message = String.valueOf(e);
		}
		if (err != 0) {
			buf.reset();
			o.writeUTF(String.valueOf(message));
			flags = 0;
		}
		send(type, err, flags, id, buf.toByteArray());
	}

	private void send(int type, int err, int replyFlags, int id, byte[] payload) throws IOException {
		synchronized (out) {
			out.writeInt(type);
			out.writeInt(err);
			out.writeInt(replyFlags);
			out.writeInt(id);
			out.writeInt(payload.length);
			out.write(payload);
			out.flush();
		}
	}

	private void handle(int type, DataInputStream in, DataOutputStream o) throws IOException, MlpError {
		switch (type) {
		case HEAP_HISTOGRAM_R26:
		case HEAP_HISTOGRAM_R28:
			histogram(o);
			break;
		case SET_TREND_ENABLED:
			setTrend(in.readBoolean());
			break;
		case IS_TREND_ENABLED:
			// also the handshake: the protocol version follows the flag
			o.writeBoolean(trend);
			o.writeInt(v3 ? 3 : 2);
			o.writeInt(v3 ? 17 : 6);
			break;
		case TYPES_POINTING_TO_R26:
		case TYPES_POINTING_TO_R28:
			typesPointingTo(o, classArg(in));
			break;
		case LARGEST_ARRAYS_R26:
		case LARGEST_ARRAYS_R28:
			largestArrays(o, classArg(in));
			break;
		case INSTANCES_POINTING_TO_R26:
		case INSTANCES_POINTING_TO_R28:
			instancesPointingTo(o, object(in.readInt()));
			break;
		case INSTANCE_RELATIONSHIP_R26:
		case INSTANCE_RELATIONSHIP_R28:
			relationships(o, classArg(in), classArg(in), in.readInt(), sizeLimit(in.readLong()),
					v3 ? in.readInt() : in.readInt() * 1000L);
			break;
		case DELETE_OBJID_R26:
			delete(in.readInt());
			break;
		case DELETE_OBJIDS_R28:
			deleteIds(in);
			break;
		case KEEP_ALIVE_SIZE_R26:
		case KEEP_ALIVE_SIZE_R28:
			Object root = object(in.readInt());
			o.writeLong(heapWith(root).keepAlive(root, sizeLimit(in.readLong())));
			break;
		case FIELD_VALUES_R26:
		case FIELD_VALUES_R28:
			fieldValues(o, object(in.readInt()));
			break;
		case ARRAY_LENGTH:
			o.writeInt(Array.getLength(array(in.readInt())));
			break;
		case ARRAY_DATA_R26:
		case ARRAY_DATA_R28:
			arrayData(o, array(in.readInt()), in.readInt(), in.readInt());
			break;
		case ENABLE_ALLOC_TRACE_R26:
		case ENABLE_ALLOC_TRACE_R28:
			enableAllocTraces(v3 ? type(in.readInt()).getName() : in.readUTF().replace('/', '.'),
					in.readInt(), in.readInt());
			break;
		case DISABLE_ALLOC_TRACE:
			traceClass = null;
			traces.clear();
			AllocTraces.remove(this);
			break;
		case IS_ALLOC_TRACE_ENABLED:
			o.writeBoolean(traceClass != null);
			break;
		case SET_ALLOC_TRACE_FREQ:
			traceFrequency = Math.max(1, in.readInt());
			break;
		case GET_ALLOC_TRACE_FREQ:
			o.writeInt(traceFrequency);
			break;
		case POLL_ALLOC_TRACES:
			if (traceClass == null) {
				throw new MlpError(ERR_OPERATION_FAILED, "Allocation traces are not enabled");
			}
			pushTraces();
			break;
		case FULL_GC:
			Heap.invalidate();
			System.gc();
			break;
		case GET_CAPABILITIES:
			byte[] caps = (v3 ? SUPPORTED_R28 : SUPPORTED_R26).toByteArray();
			o.writeInt(caps.length);
			o.write(caps);
			break;
		case SET_AND_GET_PROTOCOL_VERBOSITY:
			objectVerbosity = verbosity(in.readInt(), objectVerbosity);
			classVerbosity = verbosity(in.readInt(), classVerbosity);
			loaderVerbosity = verbosity(in.readInt(), loaderVerbosity);
			o.writeInt(objectVerbosity);
			o.writeInt(classVerbosity);
			o.writeInt(loaderVerbosity);
			break;
		case DELETE_ALL_OBJIDS:
			for (int id = 1; id < ids.size(); id++) {
				ids.set(id, null);
			}
			idsByHash.clear();
			sentFull.clear();
			break;
		case PATHS_TO_ROOT:
			pathToRoot(o, object(in.readInt()), in.readInt(), in.readInt());
			break;
		case INSTANCES_OF:
			instancesOf(o, type(in.readInt()), in.readInt());
			break;
		case GET_CLASSES:
			getClasses(o, in);
			break;
		case GET_OBJECT_META_DATA:
			objectMetaData(o, in);
			break;
		case GET_CLASS_META_DATA:
			int classId = in.readInt();
			Class<?> c = type(classId);
			o.writeInt(TAG_CLASS);
			sentFull.set(classId);
			writeClassMetaData(o, c, classId);
			break;
		case GET_DISCARDED:
			discarded(o, in);
			break;
		case GET_BEHAVIORAL_REVISIONS:
			// every request is in its first behavioral revision
			for (int req = SUPPORTED_R28.nextSetBit(1); req > 0; req = SUPPORTED_R28.nextSetBit(req + 1)) {
				o.writeInt(req);
				o.writeInt(1);
			}
			o.writeInt(0);
			break;
		default:
			throw new MlpError(ERR_UNSUPPORTED, "Request " + type + " is not supported");
		}
	}

	// ---- ids ----

	/** The object's id on this connection, handed out on first use. */
	private int id(Object o) {
		List<Integer> same = idsByHash.computeIfAbsent(System.identityHashCode(o), k -> new ArrayList<Integer>(1));
		for (int id : same) {
			WeakReference<Object> ref = ids.get(id);
			if (ref != null && ref.get() == o) {
				return id;
			}
		}
		ids.add(new WeakReference<Object>(o));
		same.add(ids.size() - 1);
		return ids.size() - 1;
	}

	private Object object(int id) throws MlpError {
		WeakReference<Object> ref = id > 0 && id < ids.size() ? ids.get(id) : null;
		if (ref == null) {
			throw new MlpError(ERR_ID_UNUSED, "No object has the id " + id);
		}
		Object o = ref.get();
		if (o == null) {
			throw new MlpError(ERR_ID_DISCARDED, "The object with id " + id + " has been garbage collected");
		}
		return o;
	}

	private Class<?> type(int id) throws MlpError {
		Object o = object(id);
		if (!(o instanceof Class)) {
			throw new MlpError(ERR_ID_NOT_CLASS, "The object with id " + id + " is no class");
		}
		return (Class<?>) o;
	}

	private Object array(int id) throws MlpError {
		Object o = object(id);
		if (!o.getClass().isArray()) {
			throw new MlpError(ERR_ID_NOT_ARRAY, "The object with id " + id + " is no array");
		}
		return o;
	}

	/** Forgets an id; an unused id fails, a discarded one is forgotten too. */
	private void delete(int id) throws MlpError {
		WeakReference<Object> ref = id > 0 && id < ids.size() ? ids.get(id) : null;
		if (ref == null) {
			throw new MlpError(ERR_ID_UNUSED, "No object has the id " + id);
		}
		Object o = ref.get();
		ids.set(id, null);
		if (o != null) {
			idsByHash.get(System.identityHashCode(o)).remove(Integer.valueOf(id));
		}
		sentFull.clear(id);
	}

	private void deleteIds(DataInputStream in) throws IOException, MlpError {
		MlpError failed = null;
		for (int n = in.readInt(); n > 0; n--) {
			try {
				delete(in.readInt());
			} catch (MlpError e) {
				failed = e;
			}
		}
		if (failed != null) {
			throw failed;
		}
	}

	private void discarded(DataOutputStream o, DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			for (int id = 1; id < ids.size(); id++) {
				if (ids.get(id) != null && ids.get(id).get() == null && !reportedDiscarded.get(id)) {
					reportedDiscarded.set(id);
					o.writeInt(id);
				}
			}
		} else {
			for (; n > 0; n--) {
				int id = in.readInt();
				if (id > 0 && id < ids.size() && ids.get(id) != null && ids.get(id).get() == null) {
					o.writeInt(id);
				}
			}
		}
		o.writeInt(TAG_END);
	}

	/**
	 * A size limit sent: MLP 2 sends 0 for none and -1 for a limit of 0, MLP 3 a negative number
	 * for none; none becomes -1.
	 */
	private long sizeLimit(long sent) {
		return v3 ? sent : sent == 0 ? -1 : sent == -1 ? 0 : sent;
	}

	private static int verbosity(int requested, int current) {
		return requested >= NO && requested <= ALL ? requested : current;
	}

	// ---- writing classes, objects, methods, values ----

	/** Whether the id goes in full at this verbosity; marks it as sent in full. */
	private boolean full(int id, int verbosity) {
		if (verbosity == ALL || verbosity == NEW && !sentFull.get(id)) {
			sentFull.set(id);
			return true;
		}
		return false;
	}

	/** A class: its name (MLP 2) or its id, in full with its metadata as the verbosity says. */
	private void writeClass(DataOutputStream o, Class<?> c) throws IOException {
		if (!v3) {
			o.writeUTF(Heap.name(c));
			return;
		}
		int id = id(c);
		if (full(id, classVerbosity)) {
			o.writeInt(TAG_CLASS);
			writeClassMetaData(o, c, id);
		} else {
			o.writeInt(id);
		}
	}

	private void writeClassMetaData(DataOutputStream o, Class<?> c, int id) throws IOException {
		o.writeInt(id);
		o.writeUTF(Heap.name(c));
		o.writeInt(c.getModifiers());
		o.writeInt(Heap.staticFields(c).length);
		o.writeInt(Heap.instanceFields(c).length);
		o.writeUTF(Heap.sourceFile(c));
		writeObject(o, c.getClassLoader(), loaderVerbosity);
	}

	/** An object reference: its id (MLP 2), or MLP 3's object specifier at the object verbosity. */
	private void writeObject(DataOutputStream o, Object v) throws IOException {
		if (v3) {
			writeObject(o, v, objectVerbosity);
		} else {
			o.writeInt(v == null ? TAG_NULL : id(v));
		}
	}

	private void writeObject(DataOutputStream o, Object v, int verbosity) throws IOException {
		if (v == null) {
			o.writeInt(TAG_NULL);
			return;
		}
		int id = id(v);
		if (v instanceof Class) {
			if (full(id, Math.max(verbosity, classVerbosity))) {
				o.writeInt(TAG_CLASS);
				writeClassMetaData(o, (Class<?>) v, id);
			} else {
				o.writeInt(id);
			}
		} else if (full(id, verbosity)) {
			if (v.getClass().isArray()) {
				o.writeInt(TAG_ARRAY);
				o.writeInt(id);
				o.writeInt(Array.getLength(v));
			} else {
				o.writeInt(TAG_OBJECT);
				o.writeInt(id);
			}
			writeClass(o, v.getClass());
		} else {
			o.writeInt(id);
		}
	}

	/** A method: MLP 2 writes class name, name, descriptor; MLP 3 class, name, descriptor, modifiers. */
	private void writeMethod(DataOutputStream o, Class<?> c, String className, String name, String descriptor,
			int modifiers) throws IOException {
		if (v3) {
			if (c == null) {
				o.writeInt(TAG_NULL);
				return;
			}
			writeClass(o, c);
		} else {
			o.writeUTF(className);
		}
		o.writeUTF(name);
		o.writeUTF(descriptor);
		if (v3) {
			o.writeInt(modifiers);
		}
	}

	/** A stack frame of a thread as method; the class is looked up among the loaded classes. */
	private void writeFrame(DataOutputStream o, StackTraceElement f) throws IOException {
		Class<?> c = f == null ? null : classNamed(f.getClassName());
		if (c == null) {
			writeMethod(o, null, "java/lang/Thread", "run", "()V", 1);
			return;
		}
		Executable m = method(c, f.getMethodName(), f.isNativeMethod());
		writeMethod(o, c, Heap.name(c), f.getMethodName(), m == null ? "()V" : descriptor(m),
				m == null ? 0 : m.getModifiers());
	}

	/** A loaded class of the given binary name (remembered per connection), or null. */
	private Class<?> classNamed(String binaryName) {
		Class<?> c = classesByName.get(binaryName);
		if (c == null) {
			List<Class<?>> cs = Heap.classes(binaryName.replace('.', '/'));
			c = cs.isEmpty() ? null : cs.get(0);
			if (c != null) {
				classesByName.put(binaryName, c);
			}
		}
		return c;
	}

	/** A method of the frame: the first of that name, native or not as the frame says, else any. */
	private static Executable method(Class<?> c, String name, boolean isNative) {
		try {
			if (name.equals("<init>")) {
				return c.getDeclaredConstructors().length > 0 ? c.getDeclaredConstructors()[0] : null;
			}
			Method any = null;
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name)) {
					if (Modifier.isNative(m.getModifiers()) == isNative) {
						return m;
					}
					any = m;
				}
			}
			return any;
		} catch (Throwable t) {
			// unresolvable signatures
		}
		return null;
	}

	private static String descriptor(Executable m) {
		Class<?> ret = m instanceof Method ? ((Method) m).getReturnType() : void.class;
		return MethodType.methodType(ret, m.getParameterTypes()).toMethodDescriptorString();
	}

	private static char typeChar(Class<?> t) {
		if (!t.isPrimitive()) {
			return t.isArray() ? '[' : 'L';
		}
		return t == int.class ? 'I' : t == long.class ? 'J' : t == boolean.class ? 'Z' : t == byte.class ? 'B'
				: t == char.class ? 'C' : t == short.class ? 'S' : t == float.class ? 'F' : 'D';
	}

	/** A field or element value; MLP 2 follows a reference's id with its class name. */
	private void writeValue(DataOutputStream o, char t, Object v, Class<?> declared) throws IOException {
		switch (t) {
		case 'Z':
			o.writeBoolean((Boolean) v);
			break;
		case 'B':
			o.writeByte((Byte) v);
			break;
		case 'C':
			o.writeChar((Character) v);
			break;
		case 'S':
			o.writeShort((Short) v);
			break;
		case 'I':
			o.writeInt((Integer) v);
			break;
		case 'J':
			o.writeLong((Long) v);
			break;
		case 'F':
			o.writeFloat((Float) v);
			break;
		case 'D':
			o.writeDouble((Double) v);
			break;
		default:
			writeObject(o, v);
			if (!v3) {
				o.writeUTF(Heap.name(v == null ? declared : v.getClass()));
			}
		}
	}

	private List<Class<?>> classArg(DataInputStream in) throws IOException, MlpError {
		if (!v3) {
			return Heap.classes(in.readUTF());
		}
		List<Class<?>> l = new ArrayList<Class<?>>();
		for (int n = in.readInt(); n > 0; n--) {
			l.add(type(in.readInt()));
		}
		return l;
	}

	// ---- the jobs ----

	private void histogram(DataOutputStream o) throws IOException {
		Heap h = Heap.fresh();
		Map<Class<?>, long[]> perClass = new LinkedHashMap<Class<?>, long[]>();
		long total = 0;
		for (int n = 0; n < h.objs.length; n++) {
			long[] a = perClass.computeIfAbsent(h.objs[n].getClass(), k -> new long[2]);
			a[0]++;
			a[1] += h.sizes[n];
			total += h.sizes[n];
		}
		long now = System.currentTimeMillis();
		double seconds = (now - lastTime) / 1000.0;
		Map<Class<?>, Long> sizes = new HashMap<Class<?>, Long>();
		o.writeLong(total);
		o.writeInt(perClass.size());
		for (Map.Entry<Class<?>, long[]> e : perClass.entrySet()) {
			long[] a = e.getValue();
			writeClass(o, e.getKey());
			o.writeInt((int) a[0]);
			o.writeLong(a[1]);
			// growth in bytes per second since the previous histogram of this connection
			o.writeFloat(lastSizes == null || seconds <= 0 ? 0f
					: (float) ((a[1] - lastSizes.getOrDefault(e.getKey(), 0L)) / seconds));
			sizes.put(e.getKey(), a[1]);
		}
		lastSizes = sizes;
		lastTime = now;
	}

	private void setTrend(boolean enabled) {
		trend = enabled;
		if (enabled && trendThread == null) {
			trendThread = Heap.own(new Thread("memleak server trend " + getName()) {
				@Override
				public void run() {
					pushTrend(this);
				}
			});
			trendThread.setDaemon(true);
			trendThread.start();
		} else if (!enabled) {
			trendThread = null;
		}
	}

	private void pushTrend(Thread self) {
		try {
			while (true) {
				Thread.sleep(MemleakServer.getTrendMillis());
				synchronized (this) {
					if (closed || trendThread != self) {
						return;
					}
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					histogram(new DataOutputStream(buf));
					send(v3 ? HEAP_HISTOGRAM_R28 : HEAP_HISTOGRAM_R26, 0, FLAG_ASYNC, 0, buf.toByteArray());
				}
			}
		} catch (InterruptedException | IOException e) {
			// connection gone
		}
	}

	private void typesPointingTo(DataOutputStream o, List<Class<?>> types) throws IOException {
		Heap h = Heap.snapshot();
		for (Class<?> c : types) {
			int instances = 0, totalRefs = 0;
			Map<Class<?>, int[]> referrers = new LinkedHashMap<Class<?>, int[]>();
			for (int n = 0; n < h.objs.length; n++) {
				if (h.objs[n].getClass() == c) {
					instances++;
				}
				boolean counted = false;
				for (int e = h.edgeStart[n]; e < h.edgeStart[n + 1]; e++) {
					if (h.objs[h.edges[e]].getClass() == c) {
						totalRefs++;
						if (!counted) {
							referrers.computeIfAbsent(h.objs[n].getClass(), k -> new int[1])[0]++;
							counted = true;
						}
					}
				}
			}
			writeClass(o, c);
			o.writeInt(instances);
			o.writeInt(totalRefs);
			o.writeInt(referrers.size());
			for (Map.Entry<Class<?>, int[]> e : referrers.entrySet()) {
				writeClass(o, e.getKey());
				o.writeInt(e.getValue()[0]);
			}
		}
		if (v3) {
			o.writeInt(TAG_END);
		}
	}

	private void largestArrays(DataOutputStream o, List<Class<?>> types) throws IOException, MlpError {
		Heap h = Heap.snapshot();
		List<Integer> all = new ArrayList<Integer>();
		for (Class<?> c : types) {
			if (!c.isArray()) {
				throw new MlpError(ERR_ID_NOT_ARRAY, Heap.name(c) + " is no array type");
			}
			List<Integer> l = h.instances(c);
			l.sort((a, b) -> Long.compare(h.sizes[b], h.sizes[a]));
			if (v3) {
				writeClass(o, c);
				writeArraySizes(o, h, l);
			} else {
				all.addAll(l);
			}
		}
		if (v3) {
			o.writeInt(TAG_END);
		} else {
			all.sort((a, b) -> Long.compare(h.sizes[b], h.sizes[a]));
			writeArraySizes(o, h, all);
		}
	}

	private void writeArraySizes(DataOutputStream o, Heap h, List<Integer> nodes) throws IOException {
		int n = Math.min(MAX_ARRAYS, nodes.size());
		o.writeInt(n);
		for (int i = 0; i < n; i++) {
			writeObject(o, h.objs[nodes.get(i)]);
			o.writeLong(h.sizes[nodes.get(i)]);
		}
	}

	/** A snapshot that holds the object, if the heap walk reaches it. */
	private static Heap heapWith(Object o) {
		Heap h = Heap.snapshot();
		return h.node(o) >= 0 ? h : Heap.fresh();
	}

	private void instancesPointingTo(DataOutputStream o, Object target) throws IOException {
		Heap h = heapWith(target);
		if (v3) {
			writeObject(o, target);
		}
		int x = h.node(target);
		if (x >= 0) {
			for (int n : h.referrers(x)) {
				writeReferrer(o, h.objs[n]);
			}
			for (Heap.Root r : h.rootsOf(x)) {
				writeRoot(o, r);
			}
		}
		o.writeInt(TAG_END);
	}

	private void writeReferrer(DataOutputStream o, Object referrer) throws IOException {
		o.writeInt(TAG_REFERRER);
		writeObject(o, referrer);
		if (!v3) {
			o.writeUTF(Heap.name(referrer.getClass()));
		}
	}

	private void writeRoot(DataOutputStream o, Heap.Root r) throws IOException {
		if (r.field != null) {
			o.writeInt(TAG_STATIC_FIELD);
			if (v3) {
				writeClass(o, r.declaringClass);
				o.writeUTF(r.field.getName());
				o.writeInt(r.field.getModifiers());
			} else {
				o.writeUTF(Heap.name(r.declaringClass));
				o.writeUTF(r.field.getName());
				o.writeInt(id(r.declaringClass));
			}
		} else {
			o.writeInt(TAG_THREAD_ROOT);
			o.writeUTF(r.thread.getName());
			writeFrame(o, r.frame);
		}
	}

	private void pathToRoot(DataOutputStream o, Object target, int maxDepth, int maxMillis) throws IOException {
		long start = System.currentTimeMillis();
		Heap h = heapWith(target);
		int n = h.node(target);
		for (int depth = 0; n >= 0; depth++) {
			if (maxDepth > 0 && depth >= maxDepth) {
				flags |= FLAG_COMPLEXITY;
				break;
			}
			if (maxMillis > 0 && System.currentTimeMillis() - start > maxMillis) {
				flags |= FLAG_TIMED_OUT;
				break;
			}
			writeObject(o, h.objs[n]);
			int p = h.parent[n];
			if (p >= 0) {
				writeReferrer(o, h.objs[p]);
			} else {
				writeRoot(o, h.roots.get(-1 - p));
			}
			o.writeInt(TAG_END);
			n = p;
		}
		o.writeInt(TAG_END);
	}

	private void relationships(DataOutputStream o, List<Class<?>> from, List<Class<?>> to, int max, long stopAt,
			long maxMillis) throws IOException {
		long deadline = maxMillis > 0 ? System.currentTimeMillis() + maxMillis : Long.MAX_VALUE;
		Heap h = Heap.snapshot();
		Set<Class<?>> fromSet = new HashSet<Class<?>>(from), toSet = new HashSet<Class<?>>(to);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream t = new DataOutputStream(buf);
		int count = 0;
		boolean timedOut = false;
		for (int n = 0; n < h.objs.length; n++) {
			if (!fromSet.contains(h.objs[n].getClass())) {
				continue;
			}
			for (int e = h.edgeStart[n]; e < h.edgeStart[n + 1]; e++) {
				if (toSet.contains(h.objs[h.edges[e]].getClass())) {
					if (max > 0 && count == max) {
						flags |= FLAG_ELEMENTS;
					} else if (System.currentTimeMillis() > deadline) {
						timedOut = true;
						flags |= FLAG_TIMED_OUT;
					} else {
						writeObject(t, h.objs[n]);
						t.writeLong(h.keepAlive(h.objs[n], stopAt));
						count++;
					}
					break;
				}
			}
			if (flags != 0) {
				break;
			}
		}
		t.writeInt(TAG_END);
		if (!v3) {
			o.writeBoolean(timedOut);
		}
		buf.writeTo(o);
	}

	private void fieldValues(DataOutputStream o, Object target) throws IOException {
		if (v3) {
			writeObject(o, target);
		}
		List<Field> fields = new ArrayList<Field>();
		if (target instanceof Class) {
			for (Field f : Heap.staticFields((Class<?>) target)) {
				fields.add(f);
			}
		}
		int statics = fields.size();
		for (Field f : Heap.instanceFields(target.getClass())) {
			fields.add(f);
		}
		o.writeInt(fields.size());
		for (int i = 0; i < fields.size(); i++) {
			Field f = fields.get(i);
			if (v3) {
				writeClass(o, f.getDeclaringClass());
				o.writeUTF(f.getName());
				o.writeInt(f.getModifiers());
			} else {
				o.writeUTF(Heap.name(f.getDeclaringClass()));
				o.writeUTF(f.getName());
			}
			char t = typeChar(f.getType());
			o.writeChar(t);
			writeValue(o, t, Heap.read(f, i < statics ? null : target), f.getType());
		}
	}

	private void arrayData(DataOutputStream o, Object array, int from, int len) throws IOException, MlpError {
		int length = Array.getLength(array);
		if (from < 0 || len < 0 || from > length || !v3 && from + len > length) {
			throw new MlpError(ERR_INDEX_OUT_OF_BOUNDS, "[" + from + ", " + from + "+" + len + ") is outside [0, "
					+ length + ")");
		}
		int count = Math.min(len, length - from);
		Class<?> component = array.getClass().getComponentType();
		char t = typeChar(component);
		if (v3) {
			writeObject(o, array);
			o.writeInt(from);
		}
		o.writeInt(count);
		o.writeChar(t);
		for (int i = 0; i < count; i++) {
			writeValue(o, t, Array.get(array, from + i), component);
		}
	}

	private void instancesOf(DataOutputStream o, Class<?> c, int max) throws IOException {
		Heap h = Heap.snapshot();
		List<Integer> l = h.instances(c);
		for (int i = 0; i < l.size(); i++) {
			if (max >= 0 && i == max) {
				flags |= FLAG_ELEMENTS;
				break;
			}
			writeObject(o, h.objs[l.get(i)]);
		}
		o.writeInt(TAG_END);
	}

	private void getClasses(DataOutputStream o, DataInputStream in) throws IOException {
		List<Class<?>> cs = Heap.classes(in.readUTF());
		int[] saved = withVerbosity(in);
		try {
			o.writeInt(cs.size());
			for (Class<?> c : cs) {
				writeClass(o, c);
			}
		} finally {
			restore(saved);
		}
	}

	private void objectMetaData(DataOutputStream o, DataInputStream in) throws IOException, MlpError {
		Object target = object(in.readInt());
		int[] saved = withVerbosity(in);
		try {
			writeObject(o, target);
		} finally {
			restore(saved);
		}
	}

	/** Applies the verbosity a request carries (when it carries one); returns the former levels. */
	private int[] withVerbosity(DataInputStream in) throws IOException {
		int[] saved = {objectVerbosity, classVerbosity, loaderVerbosity};
		if (in.available() >= 12) {
			objectVerbosity = verbosity(in.readInt(), objectVerbosity);
			classVerbosity = verbosity(in.readInt(), classVerbosity);
			loaderVerbosity = verbosity(in.readInt(), loaderVerbosity);
		}
		return saved;
	}

	private void restore(int[] saved) {
		objectVerbosity = saved[0];
		classVerbosity = saved[1];
		loaderVerbosity = saved[2];
	}

	// ---- allocation traces ----

	private void enableAllocTraces(String className, int bufferSize, int interval) {
		traceClass = className;
		traceDepth = bufferSize;
		if (interval > 0) {
			traceFrequency = interval;
		}
		traceCount = 0;
		traces.clear();
		AllocTraces.add(this);
	}

	/** Called with each allocation sample; counts it when it is of the traced class. */
	synchronized void allocated(String className, List<Frame> frames) {
		if (closed || !className.equals(traceClass)) {
			return;
		}
		List<Frame> key = traceDepth > 0 && frames.size() > traceDepth ? frames.subList(0, traceDepth) : frames;
		traces.merge(new ArrayList<Frame>(key), 1, Integer::sum);
		if (++traceCount % traceFrequency == 0) {
			try {
				pushTraces();
			} catch (IOException e) {
				close();
			}
		}
	}

	static Frame frame(String className, String method, String descriptor, int modifiers, int line) {
		return new Frame(className, method, descriptor, modifiers, line);
	}

	private void pushTraces() throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(buf);
		o.writeInt(traces.size());
		for (Map.Entry<List<Frame>, Integer> e : traces.entrySet()) {
			// MLP 3 names a frame's class by id: frames of classes not found (hidden ones) are left out
			List<Frame> frames = new ArrayList<Frame>();
			for (Frame f : e.getKey()) {
				if (!v3 || classNamed(f.className()) != null) {
					frames.add(f);
				}
			}
			o.writeInt(e.getValue());
			o.writeInt(frames.size());
			for (Frame f : frames) {
				Class<?> c = classNamed(f.className());
				writeMethod(o, c, f.className().replace('.', '/'), f.method(), f.descriptor(), f.modifiers());
				if (!v3) {
					o.writeUTF(c == null ? "" : Heap.sourceFile(c));
				}
				o.writeInt(f.line());
			}
		}
		traces.clear();
		send(v3 ? ALLOC_TRACES_R28 : ALLOC_TRACES_R26, 0, FLAG_ASYNC, 0, buf.toByteArray());
	}

	void close() {
		closed = true;
		trendThread = null;
		AllocTraces.remove(this);
		try {
			socket.close();
		} catch (IOException e) {
			// closing anyway
		}
		MemleakServer.removed(this);
	}
}
