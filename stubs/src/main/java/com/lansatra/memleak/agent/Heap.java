/*
 * Stand-in for the server side of the target JVM: the heap walk of the memleak server that lives
 * inside the examined JVM. The real server reads the heap from the JVM itself; this one walks it by
 * reflection from the roots (static fields of the loaded classes and the live threads).
 */
package com.lansatra.memleak.agent;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * One snapshot of the live heap: every object reached from the roots, its shallow size and its
 * outgoing references (compressed, indexed by node number), and for each node the edge it was
 * first reached by (a shortest path to a root). The walk engine both protocol versions use.
 */
final class Heap {
	private static Instrumentation inst;
	private static Object unsafe;
	private static Method shouldBeInitialized;
	private static final Set<Thread> OWN_THREADS = Collections.synchronizedSet(
			Collections.newSetFromMap(new WeakHashMap<Thread, Boolean>()));
	private static final long MAX_AGE_MILLIS = 1000;
	/** The last snapshot, weakly: it holds every object strongly, so it must not outlive its use. */
	private static WeakReference<Heap> last = new WeakReference<Heap>(null);

	/** A root: a static field of a class, or a live thread (with its top stack frame, if any). */
	static final class Root {
		final Class<?> declaringClass;
		final Field field;
		final Thread thread;
		final StackTraceElement frame;

		Root(Class<?> declaringClass, Field field, Thread thread, StackTraceElement frame) {
			this.declaringClass = declaringClass;
			this.field = field;
			this.thread = thread;
			this.frame = frame;
		}
	}

	/** When the walk ended: a snapshot's age counts from then. */
	final long created;
	final List<Root> roots = new ArrayList<Root>();
	/** Node of each root's target. */
	final int[] rootTarget;
	final Object[] objs;
	final long[] sizes;
	/** Node n's references are edges[edgeStart[n]] .. edges[edgeStart[n + 1] - 1]. */
	final int[] edgeStart;
	final int[] edges;
	/** The node a node was first reached from, or -1 - root index. */
	final int[] parent;
	final Map<Object, Integer> index = new IdentityHashMap<Object, Integer>();

	/** Opens the JDK's packages to this agent, so the walk can read every field by reflection. */
	static synchronized void init(Instrumentation instrumentation) {
		if (inst != null) {
			return;
		}
		inst = instrumentation;
		Module me = Heap.class.getModule();
		for (Module m : ModuleLayer.boot().modules()) {
			Map<String, Set<Module>> open = new HashMap<String, Set<Module>>();
			for (String p : m.getPackages()) {
				open.put(p, Collections.singleton(me));
			}
			inst.redefineModule(m, Collections.<Module>emptySet(), open, open,
					Collections.<Class<?>>emptySet(), Collections.<Class<?>, List<Class<?>>>emptyMap());
		}
		try {
			Class<?> u = Class.forName("jdk.internal.misc.Unsafe");
			Field f = u.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			unsafe = f.get(null);
			shouldBeInitialized = u.getMethod("shouldBeInitialized", Class.class);
		} catch (ReflectiveOperationException | RuntimeException e) {
			unsafe = null;
		}
	}

	/** Marks a thread of the server itself; it is no root of the examined heap. */
	static Thread own(Thread t) {
		OWN_THREADS.add(t);
		return t;
	}

	static Class<?>[] loadedClasses() {
		return inst.getAllLoadedClasses();
	}

	/** A snapshot whose walk ended at most a second ago. */
	static synchronized Heap snapshot() {
		Heap h = last.get();
		return h != null && System.currentTimeMillis() - h.created <= MAX_AGE_MILLIS ? h : fresh();
	}

	/** A new snapshot (kept for the next requests). */
	static synchronized Heap fresh() {
		last.clear();
		Heap h = new Heap();
		last = new WeakReference<Heap>(h);
		return h;
	}

	/** Drops the cached snapshot (before a GC, so it keeps nothing alive). */
	static synchronized void invalidate() {
		last.clear();
	}

	/** False for a class whose static initializer has not run; reading its statics would run it. */
	static boolean initialized(Class<?> c) {
		try {
			return unsafe == null || !(Boolean) shouldBeInitialized.invoke(unsafe, c);
		} catch (ReflectiveOperationException e) {
			return false;
		}
	}

	private static final ClassValue<Field[]> INSTANCE_FIELDS = new ClassValue<Field[]>() {
		@Override
		protected Field[] computeValue(Class<?> c) {
			List<Field> fields = new ArrayList<Field>();
			if (c.getSuperclass() != null) {
				fields.addAll(Arrays.asList(get(c.getSuperclass())));
			}
			fields.addAll(declared(c, false));
			return fields.toArray(new Field[0]);
		}
	};

	private static final ClassValue<Field[]> STATIC_FIELDS = new ClassValue<Field[]>() {
		@Override
		protected Field[] computeValue(Class<?> c) {
			return declared(c, true).toArray(new Field[0]);
		}
	};

	private static List<Field> declared(Class<?> c, boolean statics) {
		List<Field> fields = new ArrayList<Field>();
		try {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) == statics && f.trySetAccessible()) {
					fields.add(f);
				}
			}
		} catch (Throwable t) {
			// a class whose field types can't be resolved: its fields are not visible
		}
		return fields;
	}

	/** All instance fields of the class and its superclasses, superclass fields first. */
	static Field[] instanceFields(Class<?> c) {
		return INSTANCE_FIELDS.get(c);
	}

	/** The readable static fields the class declares. */
	static Field[] staticFields(Class<?> c) {
		return STATIC_FIELDS.get(c);
	}

	/** The field's value, or null (0) when reading it fails or would initialize its class. */
	static Object read(Field f, Object target) {
		try {
			if (target == null && !initialized(f.getDeclaringClass())) {
				return f.getType().isPrimitive() ? Array.get(Array.newInstance(f.getType(), 1), 0) : null;
			}
			return f.get(target);
		} catch (Throwable t) {
			return f.getType().isPrimitive() ? Array.get(Array.newInstance(f.getType(), 1), 0) : null;
		}
	}

	private static final ClassValue<String> SOURCE_FILES = new ClassValue<String>() {
		@Override
		protected String computeValue(Class<?> c) {
			while (c.isArray()) {
				c = c.getComponentType();
			}
			if (c.isPrimitive()) {
				return "";
			}
			try (InputStream in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class")) {
				String s = in == null ? null
						: sourceFileAttribute(new DataInputStream(new ByteArrayInputStream(in.readAllBytes())));
				if (s != null) {
					return s;
				}
			} catch (IOException | RuntimeException e) {
				// no class file to read
			}
			String n = c.getName().substring(c.getName().lastIndexOf('.') + 1);
			return (n.indexOf('$') > 0 ? n.substring(0, n.indexOf('$')) : n) + ".java";
		}
	};

	/**
	 * The source file the class was compiled from: its class file's SourceFile attribute, else
	 * the outermost class's simple name with .java.
	 */
	static String sourceFile(Class<?> c) {
		return SOURCE_FILES.get(c);
	}

	private static String sourceFileAttribute(DataInputStream in) throws IOException {
		in.skipBytes(8); // magic, minor and major version
		String[] utf8 = new String[in.readUnsignedShort()];
		for (int i = 1; i < utf8.length; i++) {
			int tag = in.readUnsignedByte();
			if (tag == 1) {
				utf8[i] = in.readUTF();
			} else {
				in.skipBytes(tag == 5 || tag == 6 ? 8 : tag == 7 || tag == 8 || tag == 16 || tag == 19 || tag == 20 ? 2
						: tag == 15 ? 3 : 4);
				i += tag == 5 || tag == 6 ? 1 : 0;
			}
		}
		in.skipBytes(6); // access flags, this and super class
		in.skipBytes(2 * in.readUnsignedShort());
		for (int members = 0; members < 2; members++) { // fields, then methods
			for (int n = in.readUnsignedShort(); n > 0; n--) {
				in.skipBytes(6);
				for (int a = in.readUnsignedShort(); a > 0; a--) {
					in.skipBytes(2);
					in.skipBytes(in.readInt());
				}
			}
		}
		for (int a = in.readUnsignedShort(); a > 0; a--) {
			String name = utf8[in.readUnsignedShort()];
			int length = in.readInt();
			if ("SourceFile".equals(name)) {
				return utf8[in.readUnsignedShort()];
			}
			in.skipBytes(length);
		}
		return null;
	}

	/** The internal class name: java/lang/String, [Ljava/lang/String;, [I. */
	static String name(Class<?> c) {
		return c.getName().replace('.', '/');
	}

	static long sizeOf(Object o) {
		return inst.getObjectSize(o);
	}

	private static boolean isOwn(Class<?> c) {
		return c.getName().startsWith(Heap.class.getPackageName() + ".");
	}

	private Heap() {
		List<Object> nodes = new ArrayList<Object>();
		List<Integer> rootNodes = new ArrayList<Integer>();
		int[] par = new int[1024];
		for (Class<?> c : loadedClasses()) {
			if (c.isArray() || c.isPrimitive() || isOwn(c) || !initialized(c)) {
				continue;
			}
			for (Field f : staticFields(c)) {
				if (!f.getType().isPrimitive()) {
					Object v = read(f, null);
					if (v != null) {
						roots.add(new Root(c, f, null, null));
						par = add(nodes, par, v, -roots.size());
						rootNodes.add(index.get(v));
					}
				}
			}
		}
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread t = e.getKey();
			if (!OWN_THREADS.contains(t)) {
				StackTraceElement[] st = e.getValue();
				roots.add(new Root(null, null, t, st.length > 0 ? st[0] : null));
				par = add(nodes, par, t, -roots.size());
				rootNodes.add(index.get(t));
			}
		}
		int[] es = new int[nodes.size() + 1];
		int[] ed = new int[4096];
		int ne = 0;
		for (int n = 0; n < nodes.size(); n++) {
			es[n] = ne;
			Object o = nodes.get(n);
			Class<?> c = o.getClass();
			if (c.isArray()) {
				if (!c.getComponentType().isPrimitive()) {
					for (Object v : (Object[]) o) {
						if (v != null) {
							par = add(nodes, par, v, n);
							ed = put(ed, ne++, index.get(v));
						}
					}
				}
			} else {
				for (Field f : instanceFields(c)) {
					if (!f.getType().isPrimitive() && !(f.getDeclaringClass() == java.lang.ref.Reference.class
							&& f.getName().equals("referent"))) {
						Object v = read(f, o);
						if (v != null) {
							par = add(nodes, par, v, n);
							ed = put(ed, ne++, index.get(v));
						}
					}
				}
			}
			if (es.length < nodes.size() + 1) {
				es = Arrays.copyOf(es, Math.max(2 * es.length, nodes.size() + 1));
			}
		}
		es[nodes.size()] = ne;
		objs = nodes.toArray();
		edgeStart = Arrays.copyOf(es, objs.length + 1);
		edges = Arrays.copyOf(ed, ne);
		parent = Arrays.copyOf(par, objs.length);
		sizes = new long[objs.length];
		for (int n = 0; n < objs.length; n++) {
			sizes[n] = sizeOf(objs[n]);
		}
		rootTarget = new int[rootNodes.size()];
		for (int i = 0; i < rootTarget.length; i++) {
			rootTarget[i] = rootNodes.get(i);
		}
		created = System.currentTimeMillis();
	}

	private int[] add(List<Object> nodes, int[] par, Object v, int from) {
		if (!index.containsKey(v)) {
			index.put(v, nodes.size());
			par = put(par, nodes.size(), from);
			nodes.add(v);
		}
		return par;
	}

	private static int[] put(int[] a, int i, int v) {
		if (i >= a.length) {
			a = Arrays.copyOf(a, 2 * a.length);
		}
		a[i] = v;
		return a;
	}

	/** The node of the object, or -1 when the walk did not reach it. */
	int node(Object o) {
		Integer n = index.get(o);
		return n == null ? -1 : n;
	}

	/** The loaded classes of the given internal name (java/lang/String, [I). */
	static List<Class<?>> classes(String name) {
		List<Class<?>> l = new ArrayList<Class<?>>(1);
		for (Class<?> c : loadedClasses()) {
			if (name.equals(name(c))) {
				l.add(c);
			}
		}
		return l;
	}

	/** Nodes marked reachable from the roots without passing through node {@code without}. */
	boolean[] reachable(int without) {
		boolean[] mark = new boolean[objs.length];
		ArrayDeque<Integer> q = new ArrayDeque<Integer>();
		for (int r : rootTarget) {
			if (r != without && !mark[r]) {
				mark[r] = true;
				q.add(r);
			}
		}
		while (!q.isEmpty()) {
			int n = q.poll();
			for (int e = edgeStart[n]; e < edgeStart[n + 1]; e++) {
				int m = edges[e];
				if (m != without && !mark[m]) {
					mark[m] = true;
					q.add(m);
				}
			}
		}
		return mark;
	}

	/**
	 * The bytes that would become unreachable without the object: the object and all it alone
	 * keeps alive. Stops counting once the sum reaches {@code stopAt}; a negative one is no limit.
	 */
	long keepAlive(Object o, long stopAt) {
		int x = node(o);
		if (x < 0) {
			return sizeOf(o);
		}
		boolean[] mark = reachable(x);
		long sum = 0;
		ArrayDeque<Integer> q = new ArrayDeque<Integer>();
		mark[x] = true;
		q.add(x);
		while (!q.isEmpty() && (stopAt < 0 || sum < stopAt)) {
			int n = q.poll();
			sum += sizes[n];
			for (int e = edgeStart[n]; e < edgeStart[n + 1]; e++) {
				int m = edges[e];
				if (!mark[m]) {
					mark[m] = true;
					q.add(m);
				}
			}
		}
		return sum;
	}

	/** Nodes referring to node x, each once. */
	List<Integer> referrers(int x) {
		List<Integer> l = new ArrayList<Integer>();
		for (int n = 0; n < objs.length; n++) {
			for (int e = edgeStart[n]; e < edgeStart[n + 1]; e++) {
				if (edges[e] == x) {
					l.add(n);
					break;
				}
			}
		}
		return l;
	}

	/** Roots whose target is node x. */
	List<Root> rootsOf(int x) {
		List<Root> l = new ArrayList<Root>();
		for (int i = 0; i < rootTarget.length; i++) {
			if (rootTarget[i] == x) {
				l.add(roots.get(i));
			}
		}
		return l;
	}

	/** Nodes whose object is an instance of exactly this class. */
	List<Integer> instances(Class<?> c) {
		List<Integer> l = new ArrayList<Integer>();
		for (int n = 0; n < objs.length; n++) {
			if (objs[n].getClass() == c) {
				l.add(n);
			}
		}
		return l;
	}
}
