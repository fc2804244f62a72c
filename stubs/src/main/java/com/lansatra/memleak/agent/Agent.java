/*
 * Stand-in for the server side of the target JVM: the memleak server that lives inside the
 * examined JVM. This agent starts it in any Java program (java -javaagent:memleak-stubs.jar=...).
 */
package com.lansatra.memleak.agent;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.HashMap;
import java.util.Map;

/**
 * Java agent entry. Options are comma-separated key=value pairs: {@code port} (memleak server
 * port, 0 = any free port; when given the server starts at once), {@code version} (protocol major
 * version 2 or 3, default 2), {@code trend} (trend histogram push interval in ms, default 5000) and
 * {@code rmp} (port of the RMP control listener, 0 = any free port; see RmpListener).
 */
public final class Agent {
	private Agent() {
	}

	public static void premain(String options, Instrumentation inst) throws IOException {
		Map<String, String> opts = parse(options);
		Heap.init(inst);
		if (opts.containsKey("trend")) {
			MemleakServer.setTrendMillis(Long.parseLong(opts.get("trend")));
		}
		int version = Integer.parseInt(opts.getOrDefault("version", "2"));
		// control endpoint: the RMP listener (ControllerRJMX creates the JMX MBean itself)
		if (opts.containsKey("rmp")) {
			RmpListener.start(Integer.parseInt(opts.get("rmp")));
		}
		if (opts.containsKey("port")) {
			MemleakServer.start(Integer.parseInt(opts.get("port")), version);
		}
	}

	public static void agentmain(String options, Instrumentation inst) throws IOException {
		premain(options, inst);
	}

	static Map<String, String> parse(String options) {
		Map<String, String> opts = new HashMap<String, String>();
		if (options != null) {
			for (String kv : options.split(",")) {
				int eq = kv.indexOf('=');
				if (eq > 0) {
					opts.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
				}
			}
		}
		return opts;
	}
}
