/*
 * Runs the shared jobs against a target speaking protocol version 3, where the factory yields a
 * MemLeakR28. It adds tests of what this client offers on top: feature and request metadata,
 * id-only transfer with separate class and object lookups, instance listing and root paths under
 * limits, deletion of all ids and discard notifications. The tests that change connection state
 * use a private connection and destroy it in finally, as in the version 2 tests.
 */
package com.lansatra.memleak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lansatra.memleak.mlp.AbstractMemLeak;
import com.lansatra.memleak.mlp.MemLeakR28;
import com.lansatra.memleak.mlp.MlpVerbosity;
import com.lansatra.memleak.mlp.RequestType;
import com.lansatra.memleak.spi.NoSuchIdException;

import java.lang.reflect.Modifier;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** What MLP 3.17 adds or answers differently, plus the shared jobs, against the stand-in server. */
public class Mlp3JobsTest extends JobsTestBase {
	@BeforeClass
	public static void startTarget() throws Exception {
		start(3);
		assertTrue(memleak instanceof MemLeakR28);
	}

	@Test
	public void featuresAndMetaData() throws Exception {
		assertTrue(memleak.hasFeatures(Feature.CLASS_IDS, Feature.INSTANCES_OF_TYPE, Feature.INSTANCE_PATHS_TO_ROOT,
				Feature.DELETE_ALL_OBJECT_IDS, Feature.CLASS_LOADERS, Feature.TYPED_SERVER_EXCEPTIONS,
				Feature.TREND_ANALYSIS, Feature.ALLOCATION_TRACES, Feature.GC_TRIGGER));
		// The supported-request metadata is a set of RequestType values, and the version 2
		// histogram request must be absent from it.
		Set<?> requests = (Set<?>) memleak.getMetaData(AbstractMemLeak.META_SUPPORTED_MLP_REQUESTS);
		assertTrue(requests.contains(RequestType.REQ_PATHS_TO_ROOT));
		assertFalse(requests.contains(RequestType.REQ_HEAP_HISTOGRAM_R26));
		int[] revisions = (int[]) memleak.getMetaData(AbstractMemLeak.META_MLP_REQUEST_REVISIONS);
		// The revisions array is indexed by the RequestType ordinal.
		assertEquals(1, revisions[RequestType.REQ_INSTANCES_OF.ordinal()]);
	}

	@Test
	public void classesClassInfoAndObjectInfoFetchedById() throws Exception {
		IMemLeak m = connect();
		try {
			// ids only from now on: class and object metadata are fetched by separate requests
			assertTrue(((MemLeakR28) m).setVerboseMLP(MlpVerbosity.NO, MlpVerbosity.NO, MlpVerbosity.NO));
			IClassRef[] refs = m.getClasses(NODE, Policy.NOTHING_CACHED);
			assertEquals(1, refs.length);
			IClassInfo node = m.getClassInfo(refs[0]);
			assertEquals(NODE, node.getName());
			assertEquals("LeakyApp.java", node.getSourceFileName());
			// Node is a static nested class, so its modifiers include static.
			assertTrue(Modifier.isStatic(node.getModifiers()));
			assertEquals(4, node.getNumInstanceFields());
			assertNotNull(node.getClassLoaderSpec());
			// The class loader is fetched as an ordinary object through its specifier.
			IObjectInfo loader = m.getObjectInfo(node.getClassLoaderSpec()).get();
			assertTrue(loader.getClassInfo().getName().endsWith("AppClassLoader"));
			IObjectInfo[] nodes = m.getInstances(refs[0], -1).get();
			IFieldValue[] fields = m.getFieldValues(nodes[0]).get();
			assertEquals("java/lang/String", field(fields, "label").getReference().getClassInfo().getName());
			IObjectInfo data = field(fields, "data").getReference();
			assertTrue(((IArrayInfo) m.getObjectInfo(data).get()).getLength() > 0);
			// A second instance's class must resolve to the very same IClassInfo object, checked
			// by identity.
			assertSame(node, m.getObjectInfo(nodes[1]).get().getClassInfo());
		} finally {
			m.destroy();
		}
	}

	@Test
	public void instancesOfAClassWithALimit() throws Exception {
		IClassRef node = memleak.getClasses(NODE, Policy.NOTHING_CACHED)[0];
		// With -1 all four Nodes come back; a limit of 2 returns two of them and reports
		// ELEMENT_LIMIT.
		assertEquals(4, memleak.getInstances(node, -1).get().length);
		ITruncatable<IObjectInfo> two = memleak.getInstances(node, 2);
		assertEquals(2, two.get().length);
		assertEquals(ITruncatable.Reason.ELEMENT_LIMIT, two.getTruncationReason());
	}

	@Test
	public void pathFromAnObjectToItsRoot() throws Exception {
		IObjectInfo root = appStatic(memleak, "graph");
		IObjectInfo left = field(memleak.getFieldValues(root).get(), "left").getReference();
		IObjectInfo shared = field(memleak.getFieldValues(left).get(), "left").getReference();
		// Each entry targets a referrer of the previous entry's target: shared, then left or
		// right, then root, which is held by the static field graph.
		IInstanceReferrers[] path = memleak.getPathPointingTo(shared, -1, -1).get();
		assertEquals(3, path.length);
		assertEquals(shared, path[0].getTargetObjectInfo());
		assertEquals(path[1].getTargetObjectInfo(), path[0].getInstances()[0]);
		assertEquals(root, path[2].getTargetObjectInfo());
		assertEquals("graph", path[2].getStaticFields()[0].getName());
		// A first limit of 1 cuts the path to one entry and reports COMPLEXITY_LIMIT.
		ITruncatable<IInstanceReferrers> cut = memleak.getPathPointingTo(shared, 1, -1);
		assertEquals(1, cut.get().length);
		assertEquals(ITruncatable.Reason.COMPLEXITY_LIMIT, cut.getTruncationReason());
	}

	@Test
	public void deleteAllObjectIds() throws Exception {
		IMemLeak m = connect();
		try {
			IObjectInfo root = appStatic(m, "graph");
			// After this call any id obtained earlier must be rejected with NoSuchIdException.
			m.deleteAllObjectIds();
			m.getFieldValues(root).get();
			fail("deleted id still known");
		} catch (NoSuchIdException e) {
			// expected
		} finally {
			m.destroy();
		}
	}

	@Test
	public void allocationTracesForAClassNotLoaded() throws Exception {
		IMemLeak m = connect();
		try {
			// Enabling traces for a class that the target has not loaded must fail with
			// NoSuchIdException.
			m.enableAllocTracesForClass("com.lansatra.memleak.testapp.NotLoaded", 16, 1, traces -> { });
			fail("enabled for a class that is not loaded");
		} catch (NoSuchIdException e) {
			// expected
		} finally {
			m.destroy();
		}
	}

	@Test
	public void deletedIdsLeaveTheInfoCache() throws Exception {
		IMemLeak m = connect();
		try {
			IObjectInfo root = appStatic(m, "graph");
			// The specifier carries only the id, so the lookup goes by id; assertSame shows that
			// the same IObjectInfo comes back.
			IObjectSpecifier byId = root::getObjectId;
			assertSame(root, m.getObjectInfo(byId).get());
			// Once the id is deleted, the lookup by that id must fail instead of answering from
			// the cache.
			m.deleteObjectIds(root.getObjectId()).get();
			m.getObjectInfo(byId).get();
			fail("deleted id still known");
		} catch (NoSuchIdException e) {
			// expected
		} finally {
			m.destroy();
		}
	}

	@Test
	public void discardedObjectsAreNotified() throws Exception {
		BlockingQueue<Set<Object>> changes = new LinkedBlockingQueue<Set<Object>>();
		IMemLeak m = connect();
		try {
			// A listener that fails leaves the others to be notified.
			m.getService(INotificationService.class).addListener(keys -> {
				throw new IllegalStateException("listener fails");
			});
			m.getService(INotificationService.class).addListener(changes::add);
			IObjectInfo latest = appStatic(m, "latest");
			Thread.sleep(200); // LeakyApp replaced it meanwhile
			m.doFullGC();
			// After the GC the poll must report discarded objects; the listener then receives a
			// set that contains the IObjectInfo itself, and that object is marked discarded.
			assertTrue(m.pollDiscardedObjects());
			Set<Object> keys = changes.poll(20, TimeUnit.SECONDS);
			assertNotNull(keys);
			assertTrue(keys.contains(latest));
			assertTrue(latest.isDiscarded());
		} finally {
			m.destroy();
		}
	}
}
