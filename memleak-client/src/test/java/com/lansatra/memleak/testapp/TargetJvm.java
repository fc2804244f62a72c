package com.lansatra.memleak.testapp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts {@link LeakyApp} in a child JVM with the memleak agent (jar path from the system property
 * {@code memleak.agent}), waits for the server's port line, and kills the child on close.
 */
public final class TargetJvm implements AutoCloseable {
	public static final String PORT_LINE = "memleak server listening on port ";
	private static final long WAIT_SECONDS = 60;

	private final Process process;
	/** Every stdout line so far. */
	private final List<String> lines = new ArrayList<String>();
	private boolean ended;
	private final int port;

	/**
	 * @param agentOptions the agent options, e.g. {@code port=0,version=3,trend=500}; when they hold
	 *            no port the server is not started and {@link #getPort()} gives 0; null starts
	 *            the program without the agent.
	 * @param jvmArgs extra JVM arguments placed before the class path.
	 */
	public TargetJvm(String agentOptions, String... jvmArgs) throws IOException {
		String agent = System.getProperty("memleak.agent");
		if (agent == null || !new File(agent).isFile()) {
			throw new IOException("No agent jar (system property memleak.agent): " + agent);
		}
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		if (agentOptions != null) {
			cmd.add("-javaagent:" + agent + (agentOptions.isEmpty() ? "" : "=" + agentOptions));
		}
		cmd.addAll(Arrays.asList(jvmArgs));
		cmd.add("-cp");
		cmd.add(classPath());
		cmd.add(LeakyApp.class.getName());
		process = new ProcessBuilder(cmd).redirectError(Redirect.INHERIT).start();
		Thread reader = new Thread("TargetJvm stdout") {
			@Override
			public void run() {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					for (String line; (line = in.readLine()) != null;) {
						synchronized (lines) {
							lines.add(line);
							lines.notifyAll();
						}
					}
				} catch (IOException e) {
					// the child ended
				}
				synchronized (lines) {
					ended = true;
					lines.notifyAll();
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		int p = 0;
		if (agentOptions != null && agentOptions.contains("port=")) {
			try {
				p = Integer.parseInt(awaitLine(PORT_LINE).trim());
			} catch (IOException e) {
				close();
				throw e;
			}
		}
		port = p;
	}

	private static String classPath() throws IOException {
		try {
			return new File(LeakyApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	/** The memleak server's port, or 0 when it was not started by the agent options. */
	public int getPort() {
		return port;
	}

	/**
	 * Waits (up to a minute) for a stdout line starting with the prefix, among all lines the child
	 * printed so far or prints later. Returns the rest of the first such line.
	 */
	public String awaitLine(String prefix) throws IOException {
		long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(WAIT_SECONDS);
		synchronized (lines) {
			for (int i = 0;; i++) {
				while (i == lines.size()) {
					long left = end - System.currentTimeMillis();
					if (left <= 0 || ended) {
						throw new IOException("No line '" + prefix + "...' from the target JVM");
					}
					try {
						lines.wait(Math.min(left, 200));
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new IOException(e);
					}
				}
				if (lines.get(i).startsWith(prefix)) {
					return lines.get(i).substring(prefix.length());
				}
			}
		}
	}

	@Override
	public void close() {
		process.destroyForcibly();
		try {
			process.waitFor(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
