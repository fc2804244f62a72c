/*
 * Shared JUnit base for the protocol tests. A subclass's @BeforeClass calls start with a protocol
 * version. That launches one target JVM running LeakyApp with the agent and opens the shared
 * connection, and stop closes both after the class. The helpers find LeakyApp's statics through
 * its 4096-element long array: they go from the largest-array query to that array's referrers and
 * then to the declaring class. Every @Test here runs once under each subclass.
 */
package com.lansatra.memleak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lansatra.memleak.testapp.TargetJvm;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The jobs both protocol versions share, run against LeakyApp in a child JVM with the memleak
 * agent; one target JVM and one connection per test class.
 */
public abstract class JobsTestBase {
	/**
	 * Class names are in the slash-separated form the server reports, so NODE is the nested
	 * class's binary name in that form.
	 */
	protected static final String APP = "com/lansatra/memleak/testapp/LeakyApp";
	protected static final String NODE = APP + "$Node";
	/**
	 * Both are static, so one JVM and one connection serve every test of a class; tests that
	 * change connection state open their own through connect.
	 */
	protected static TargetJvm target;
	protected static IMemLeak memleak;

	/**
	 * The version goes into the agent options as "version=N", and with port=0 the port in use is
	 * read back through target.getPort().
	 */
	protected static void start(int version) throws Exception {
		// Small fixed TLABs: allocation samples come at TLAB refills, so small objects get sampled often.
		target = new TargetJvm("port=0,version=" + version + ",trend=300", "-XX:-ResizeTLAB", "-XX:TLABSize=8k");
		memleak = connect();
	}

	/**
	 * Each call opens a new connection to the same target, and the caller must destroy it.
	 */
	protected static IMemLeak connect() throws Exception {
		return MemLeakFactory.createMemLeak("localhost", target.getPort());
	}

	@AfterClass
	public static void stop() throws Exception {
		// The finally block clears the field and closes the target, so a destroy that throws still
		// ends the child JVM.
		try {
			if (memleak != null) {
				memleak.destroy();
			}
		} finally {
			memleak = null;
			if (target != null) {
				target.close();
			}
		}
	}

	/** LeakyApp's static fields, found from its LONGS array (largest arrays, then referrers). */
	protected static IFieldValue[] appStatics(IMemLeak m) throws Exception {
		// LONGS is held by a static field, so its referrers name that field, and the field's
		// declaring class is the one whose statics are returned.
		IInstanceReferrers refs = m.getInstancesPointingTo(longs(m).getArrayInfo(), Policy.NOTHING_CACHED);
		assertEquals("LONGS", refs.getStaticFields()[0].getName());
		return m.getStaticFields(refs.getStaticFields()[0].getDeclaringClassInfo()).get();
	}

	/**
	 * Scans the largest long[] arrays for one of length 4096 and takes it to be LONGS; the test
	 * fails if none is listed.
	 */
	protected static IArraySizeInfo longs(IMemLeak m) throws Exception {
		for (IArraySizeInfo a : m.getLargestArrays("[J").get()) {
			if (m.getArrayLength(a.getArrayInfo()) == 4096) {
				return a;
			}
		}
		throw new AssertionError("LeakyApp.LONGS not among the largest long arrays");
	}

	/**
	 * Linear search by name in which the first match wins; a missing name fails the test instead
	 * of returning null.
	 */
	protected static IFieldValue field(IFieldValue[] fields, String name) {
		for (IFieldValue f : fields) {
			if (f.getName().equals(name)) {
				return f;
			}
		}
		throw new AssertionError("No field " + name);
	}

	public static IObjectInfo appStatic(IMemLeak m, String name) throws Exception {
		return field(appStatics(m), name).getReference();
	}

	/**
	 * Searches the grouped list, which the trend test shows holding more entries than
	 * getTypeHeapInfos once a cutoff is set.
	 */
	protected static ITypeHeapInfo<?> type(IHeapHistogram h, String name) {
		for (ITypeHeapInfo<?> t : h.getGroupedTypeHeapInfos()) {
			if (t.getType().getName().equals(name)) {
				return t;
			}
		}
		throw new AssertionError("No type " + name + " in the histogram");
	}

	@Test
	public void histogramCountsTheLeakingType() throws Exception {
		IHeapHistogram h = memleak.getHeapHistogram();
		ITypeHeapInfo<?> leaks = type(h, APP + "$Leak");
		assertTrue(leaks.getNumberOfInstances() > 0);
		// Each Leak must take at least 16 bytes, e.g. 10 instances need a total of at least 160
		// bytes.
		assertTrue(leaks.getSizeOfInstances() >= 16L * leaks.getNumberOfInstances());
		assertTrue(h.getSizeOfInstances() > leaks.getSizeOfInstances());
		// The graph holds exactly four Node objects: root, left, right and the node shared by left
		// and right.
		assertEquals(4, type(h, NODE).getNumberOfInstances());
	}

	@Test
	public void instancesPointingToTheSharedNode() throws Exception {
		// The walk root.left.left reaches the shared node.
		IObjectInfo root = appStatic(memleak, "graph");
		IObjectInfo left = field(memleak.getFieldValues(root).get(), "left").getReference();
		IObjectInfo shared = field(memleak.getFieldValues(left).get(), "left").getReference();
		IInstanceReferrers refs = memleak.getInstancesPointingTo(shared, Policy.NOTHING_CACHED);
		List<String> classes = new ArrayList<String>();
		for (IObjectInfo o : refs.getInstances()) {
			classes.add(o.getClassInfo().getName());
		}
		// The list is sorted so that the assertion does not depend on the order in which the
		// server returns referrers.
		classes.sort(null);
		// left and right, and the entry of BY_NAME
		assertEquals(List.of(NODE, NODE, "java/util/HashMap$Node"), classes);
		assertEquals(0, refs.getStaticFields().length);
		// The root is referenced both from the static field graph and, first among its instance
		// referrers, from an Object[].
		IInstanceReferrers rootRefs = memleak.getInstancesPointingTo(root, Policy.NOTHING_CACHED);
		assertEquals("graph", rootRefs.getStaticFields()[0].getName());
		assertEquals("[Ljava/lang/Object;", rootRefs.getInstances()[0].getClassInfo().getName());
	}

	@Test
	public void fieldValuesAndStaticFields() throws Exception {
		IFieldValue[] statics = appStatics(memleak);
		assertEquals("java/lang/String", field(statics, "name").getReference().getClassInfo().getName());
		assertTrue((Integer) field(statics, "ticks").getPrimitiveValue() > 0);
		IFieldValue[] root = memleak.getFieldValues(field(statics, "graph").getReference()).get();
		List<String> names = new ArrayList<String>();
		for (IFieldValue f : root) {
			names.add(f.getName());
		}
		// The field names must come back in exactly this order.
		assertEquals(List.of("label", "left", "right", "data"), names);
		assertEquals(NODE, field(root, "left").getReference().getClassInfo().getName());
		assertEquals("[I", field(root, "data").getReference().getClassInfo().getName());
		assertNotNull(field(root, "right").getReference());
	}
}
