package com.lansatra.memleak.testapp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Target program for the tests: a collection that leaks and grows over time, a small object graph,
 * arrays and static fields. It runs until killed or until its stdin closes.
 */
public class LeakyApp {
	/** Grows by one Leak per tick and never shrinks. */
	public static final List<Leak> LEAKS = new ArrayList<Leak>();
	/** root -> left, right; left -> shared; right -> shared. */
	public static Node graph;
	public static final long[] LONGS = new long[4096];
	public static final int[] INTS = {3, 1, 4, 1, 5};
	public static final Object[] OBJECTS = new Object[3];
	public static final Map<String, Node> BY_NAME = new HashMap<String, Node>();
	/** Replaced every tick; the one before becomes garbage. */
	public static Leak latest;
	public static String name = "leaky";
	public static int ticks;

	public static class Leak {
		final byte[] payload;
		final long stamp;

		Leak(int size, long stamp) {
			this.payload = new byte[size];
			this.stamp = stamp;
		}
	}

	public static class Node {
		final String label;
		Node left, right;
		final int[] data;

		Node(String label, int size) {
			this.label = label;
			this.data = new int[size];
		}
	}

	/** Garbage of a type (char[]) the JDK itself seldom allocates. */
	static char[] churn() {
		return new char[256];
	}

	public static void main(String[] args) throws Exception {
		Node shared = new Node("shared", 16);
		graph = new Node("root", 8);
		graph.left = new Node("left", 1000);
		graph.right = new Node("right", 10);
		graph.left.left = shared;
		graph.right.right = shared;
		BY_NAME.put("shared", shared);
		OBJECTS[0] = graph;
		OBJECTS[1] = "text";
		for (int i = 0; i < LONGS.length; i++) {
			LONGS[i] = i * 3L;
		}
		Thread leaker = new Thread("leaker") {
			@Override
			public void run() {
				long garbage = 0;
				while (true) {
					synchronized (LEAKS) {
						LEAKS.add(new Leak(256, System.nanoTime()));
						latest = new Leak(64, ticks);
						ticks++;
					}
					// Short-lived allocations, so allocation samples show up.
					for (int i = 0; i < 200; i++) {
						garbage += new Leak(512, i).payload.length + churn().length;
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		leaker.setDaemon(true);
		leaker.start();
		while (System.in.read() >= 0) {
			// Runs until stdin closes.
		}
		System.exit(0);
	}
}
