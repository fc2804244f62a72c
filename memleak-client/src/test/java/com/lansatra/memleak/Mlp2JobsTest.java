/*
 * Runs the shared jobs, plus the rest of the IMemLeak API, against a target speaking protocol
 * version 2, where the factory yields a MemLeakR26. The tests that change connection state open a
 * private connection with connect() and destroy it in finally: trend analysis, allocation traces,
 * the full GC, id deletion and destroy. That keeps the shared connection usable for the other
 * tests whatever order they run in. Callbacks are collected in blocking queues and polled with
 * timeouts, because they arrive on another thread.
 */
package com.lansatra.memleak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lansatra.memleak.mlp.MemLeakR26;
import com.lansatra.memleak.spi.NoSuchIdException;
import com.lansatra.memleak.spi.NotAnArrayException;
import com.lansatra.memleak.testapp.TargetJvm;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every IMemLeak job against the stand-in server speaking MLP 2. */
public class Mlp2JobsTest extends JobsTestBase {
	@BeforeClass
	public static void startTarget() throws Exception {
		start(2);
		// Checks that the factory picks the client class from the version the server speaks.
		assertTrue(memleak instanceof MemLeakR26);
	}

	@Test
	public void trendPushesHistogramsWithGrowthAndCutoff() throws Exception {
		BlockingQueue<IHeapHistogram> pushed = new LinkedBlockingQueue<IHeapHistogram>();
		IMemLeak m = connect();
		try {
			m.setTrendAnalysisCallback(pushed::add);
			// With a cutoff of 0.05, getTypeHeapInfos keeps only types with at least 5% of the
			// total size, e.g. 5 MB or more of a 100 MB heap; the loop below checks every kept
			// type.
			m.setHistogramCutoff(0.05);
			m.setTrendAnalysisEnabled(true);
			assertTrue(m.isTrendAnalysisEnabled());
			// Two pushes are awaited so that the second can carry growth relative to the first;
			// each poll waits up to 20 seconds and yields null on timeout.
			IHeapHistogram first = pushed.poll(20, TimeUnit.SECONDS);
			IHeapHistogram second = pushed.poll(20, TimeUnit.SECONDS);
			m.setTrendAnalysisEnabled(false);
			assertFalse(m.isTrendAnalysisEnabled());
			assertNotNull(second);
			// A positive growth rate for Leak shows that the leak was seen between the two
			// histograms.
			assertTrue(type(second, APP + "$Leak").getGrowthRate() > 0);
			assertTrue(second.getTypeHeapInfos().size() < second.getGroupedTypeHeapInfos().size());
			for (ITypeHeapInfo<?> t : second.getTypeHeapInfos()) {
				assertTrue(t.getSizeOfInstances() >= 0.05 * second.getSizeOfInstances());
			}
			assertTrue(first.getTime() < second.getTime());
		} finally {
			m.destroy();
		}
	}

	@Test
	public void typesPointingToTheLeakingType() throws Exception {
		IPointToTypeInfo[] infos = memleak.getTypesPointingTo(APP + "$Leak", Policy.NOTHING_CACHED);
		// Exactly one referrer type is expected for Leak.
		assertEquals(1, infos.length);
		assertTrue(infos[0].getNoofInstancesOfReferredType() > 0);
		// all but LeakyApp.latest are held by the ArrayList's element array
		assertEquals("[Ljava/lang/Object;", infos[0].getReferrer(0).getName());
		// A single Object[] instance holds them.
		assertEquals(1, infos[0].getNumInstancesFor(0));
		// For example, with 50 Leak objects at least 49 must be reached from referrer instances.
		assertTrue(infos[0].getTotalNumberOfReferredInstances() >= infos[0].getNoofInstancesOfReferredType() - 1);
	}

	@Test
	public void largestArraysAreSortedBySize() throws Exception {
		IArraySizeInfo[] arrays = memleak.getLargestArrays("[J").get();
		// Compares each neighbouring pair, so the sizes must never increase along the array.
		for (int i = 1; i < arrays.length; i++) {
			assertTrue(arrays[i - 1].getSize() >= arrays[i].getSize());
		}
		// The 4096 longs at 8 bytes each already make 32768 bytes, so the reported size must be at
		// least that.
		assertTrue(longs(memleak).getSize() >= 8 * 4096);
	}

	@Test
	public void largestArraysOfANonArrayType() {
		// A non-array type does not throw: the result is empty and the exception is carried in the
		// ITruncatable.
		ITruncatable<IArraySizeInfo> t = memleak.getLargestArrays(NODE);
		assertEquals(0, t.get().length);
		assertTrue(t.getException() instanceof NotAnArrayException);
	}

	@Test
	public void instanceRelationshipsWithKeepAliveSizes() throws Exception {
		// With all three limits passed as -1, the result must not be truncated.
		ITruncatable<IRelationshipInfo> t = memleak.getInstanceRelationships(NODE, NODE, -1, -1, -1);
		IRelationshipInfo[] rels = t.get();
		assertFalse(t.isTruncated());
		// root -> left, right; left -> shared; right -> shared
		assertEquals(3, rels.length);
		long max = 0, sum = 0;
		for (IRelationshipInfo r : rels) {
			max = Math.max(max, r.getKeepAliveSizeOf());
			sum += r.getKeepAliveSizeOf();
		}
		// One relationship must keep alive more than 4000 bytes and more than all the others
		// together, e.g. a max of 4100 passes with a sum of 7000 but fails with 8200.
		assertTrue(max > 4000 && 2 * max > sum);
	}

	@Test
	public void keepAliveSizeAndItsLimit() throws Exception {
		IObjectInfo root = appStatic(memleak, "graph");
		LimitedNumber all = memleak.getKeepAliveSizeOf(root, IMemLeak.UNLIMITED_SIZE).get();
		assertFalse(all.isLimited());
		// left's int[1000] and the shared node are kept alive by the root alone
		assertTrue(all.longValue() > 4000);
		// With a limit of 100, the result must be flagged limited and must come out below the
		// unlimited size.
		LimitedNumber limited = memleak.getKeepAliveSizeOf(root, 100).get();
		assertTrue(limited.isLimited() && limited.longValue() < all.longValue());
	}

	@Test
	public void arrayLengthAndData() throws Exception {
		IFieldValue[] statics = appStatics(memleak);
		IObjectInfo ints = field(statics, "INTS").getReference();
		assertEquals(5, memleak.getArrayLength(ints));
		IValue[] data = memleak.getArrayData(ints, 1, 3).get();
		// The values come back as boxed Integers, so the int literals are autoboxed and compared
		// with equals.
		assertEquals(4, data[1].getPrimitiveValue());
		assertEquals(1, data[2].getPrimitiveValue());
		IValue[] objects = memleak.getArrayData(field(statics, "OBJECTS").getReference(), 0, 3).get();
		assertEquals(NODE, objects[0].getReference().getClassInfo().getName());
		assertEquals("java/lang/String", objects[1].getReference().getClassInfo().getName());
		// A null element gives an IValue whose reference is null, not a null IValue.
		assertEquals(null, objects[2].getReference());
	}

	@Test
	public void allocationTracesArePushedAndPolled() throws Exception {
		BlockingQueue<ITrace[]> pushed = new LinkedBlockingQueue<ITrace[]>();
		IMemLeak m = connect();
		try {
			m.enableAllocTracesForClass("[C", 0, 3, pushed::add);
			assertTrue(m.isAllocTracesEnabled());
			m.setAllocTraceFrequency(2);
			assertEquals(2, m.getAllocTraceFrequency());
			boolean fromChurn = false;
			// Polls once a second for up to 30 seconds until a trace arrives whose top frame is
			// LeakyApp.churn with a positive line number; a poll that times out returns null and
			// the loop continues.
			for (long end = System.currentTimeMillis() + 30000; !fromChurn && System.currentTimeMillis() < end;) {
				ITrace[] traces = pushed.poll(1, TimeUnit.SECONDS);
				for (int i = 0; traces != null && i < traces.length; i++) {
					ILocation top = traces[i].getStack()[0];
					fromChurn |= top.getMethodInfo().getDeclaringClassInfo().getName().equals(APP)
							&& top.getMethodInfo().getName().equals("churn") && top.getLine() > 0;
				}
			}
			assertTrue(fromChurn);
			// The queue is emptied so that the next poll sees only what pollAllocationTraces
			// delivers.
			pushed.clear();
			m.pollAllocationTraces();
			assertNotNull(pushed.poll(10, TimeUnit.SECONDS));
			m.disableAllocTraces();
			assertFalse(m.isAllocTracesEnabled());
		} finally {
			m.destroy();
		}
	}

	@Test
	public void fullGcCollectsAnUnreachableObject() throws Exception {
		IMemLeak m = connect();
		try {
			assertTrue(m.getFeatures().contains(Feature.GC_TRIGGER));
			IObjectInfo latest = appStatic(m, "latest");
			Thread.sleep(200); // LeakyApp replaced it meanwhile
			// After the full GC, asking for the replaced object's fields must throw
			// GarbageCollectedException; reaching fail means the object survived.
			m.doFullGC();
			m.getFieldValues(latest).get();
			fail("collected object still answered");
		} catch (GarbageCollectedException e) {
			// expected
		} finally {
			m.destroy();
		}
	}

	@Test
	public void deletedIdsAreUnknown() throws Exception {
		IMemLeak m = connect();
		try {
			IFieldValue[] statics = appStatics(m);
			IObjectInfo root = field(statics, "graph").getReference();
			// Deletes one id singly and then two ids in bulk, each time checking that a deleted id
			// is rejected afterwards.
			m.deleteObjectId(root);
			assertUnknown(m, root);
			IObjectInfo ints = field(statics, "INTS").getReference();
			IObjectInfo objects = field(statics, "OBJECTS").getReference();
			m.deleteObjectIds(ints.getObjectId(), objects.getObjectId()).get();
			assertUnknown(m, objects);
		} finally {
			m.destroy();
		}
	}

	@Test
	public void invalidIdIsReported() throws Exception {
		// The lambda is an IObjectSpecifier built from a bare id that the test never got from the
		// server, so both the field request and the delete must fail with NoSuchIdException.
		assertUnknown(memleak, () -> 987654);
		try {
			memleak.deleteObjectIds(987654).get();
			fail();
		} catch (NoSuchIdException e) {
			// expected
		}
	}

	/**
	 * Passes only when the server rejects the id with NoSuchIdException; any other exception
	 * propagates and fails the test.
	 */
	private static void assertUnknown(IMemLeak m, IObjectSpecifier spec) throws Exception {
		try {
			m.getFieldValues(spec).get();
			fail("id " + spec.getObjectId() + " still known");
		} catch (NoSuchIdException e) {
			// expected
		}
	}

	@Test
	public void disconnectCallbackWhenTheTargetEnds() throws Exception {
		BlockingQueue<Exception> reasons = new LinkedBlockingQueue<Exception>();
		// A separate target is started, so closing it leaves the shared one running.
		try (TargetJvm other = new TargetJvm("port=0")) {
			IMemLeak m = MemLeakFactory.createMemLeak("localhost", other.getPort());
			// The callback is registered before the target is closed, so the disconnect reaches
			// the queue.
			m.setDisconnectCallback(reasons::add);
			other.close();
			assertNotNull(reasons.poll(20, TimeUnit.SECONDS));
			assertFalse(m.isConnected());
		}
	}

	@Test
	public void destroyDisconnects() throws Exception {
		IMemLeak m = connect();
		assertTrue(m.isConnected());
		m.destroy();
		assertFalse(m.isConnected());
		// No thread of the library keeps the JVM alive after destroy.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Passes for every thread not named "Notification delivery thread", and for a thread
			// of that name only if it is a daemon.
			assertTrue(t.getName(), !t.getName().equals("Notification delivery thread") || t.isDaemon());
		}
		Thread.sleep(500); // the receive thread's read fails on the closed socket meanwhile
		try {
			m.getHeapHistogram();
			fail("histogram after destroy");
		} catch (ConnectionClosedException e) {
			// isIntentionallyClosed tells a destroy apart from a lost connection.
			assertTrue(e.isIntentionallyClosed());
		}
	}
}
