/*
 * Stand-in for the server side of the target JVM: the allocation tracing of the memleak server
 * that lives inside the examined JVM, here fed by JDK Flight Recorder allocation samples.
 */
package com.lansatra.memleak.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordingStream;

/**
 * One in-process JFR stream of {@code jdk.ObjectAllocationSample} events, running while any
 * connection traces allocations; each sample goes to those connections with its stack.
 */
final class AllocTraces {
	private static final String EVENT = "jdk.ObjectAllocationSample";
	private static final Set<Connection> LISTENERS = ConcurrentHashMap.newKeySet();
	private static RecordingStream stream;

	private AllocTraces() {
	}

	static synchronized void add(Connection c) {
		LISTENERS.add(c);
		if (stream == null) {
			stream = new RecordingStream();
			stream.enable(EVENT).with("throttle", "1000/s").withStackTrace();
			stream.onEvent(EVENT, AllocTraces::sampled);
			stream.startAsync();
		}
	}

	static synchronized void remove(Connection c) {
		LISTENERS.remove(c);
		if (LISTENERS.isEmpty() && stream != null) {
			// closed on a thread of its own: the stream's thread may wait for a connection's lock
			Thread closer = Heap.own(new Thread(stream::close, "memleak server JFR close"));
			closer.setDaemon(true);
			closer.start();
			stream = null;
		}
	}

	private static void sampled(RecordedEvent e) {
		String className = e.getClass("objectClass").getName();
		List<Connection.Frame> frames = new ArrayList<Connection.Frame>();
		if (e.getStackTrace() != null) {
			for (RecordedFrame f : e.getStackTrace().getFrames()) {
				if (f.isJavaFrame()) {
					frames.add(Connection.frame(f.getMethod().getType().getName(), f.getMethod().getName(),
							f.getMethod().getDescriptor(), f.getMethod().getModifiers(), f.getLineNumber()));
				}
			}
		}
		for (Connection c : LISTENERS) {
			c.allocated(className, frames);
		}
	}
}
