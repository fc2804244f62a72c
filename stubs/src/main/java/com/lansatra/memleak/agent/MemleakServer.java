/*
 * Stand-in for the server side of the target JVM: the memleak server that lives inside the
 * examined JVM and answers the memleak protocol (MLP) from its live heap.
 */
package com.lansatra.memleak.agent;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The memleak server: accepts MLP connections on a TCP port, each served by its own
 * {@link Connection}. One server runs at a time; {@link #start} stops a running one first.
 */
public final class MemleakServer {
	private static ServerSocket serverSocket;
	private static int majorVersion;
	private static long trendMillis = 5000;
	private static final List<Connection> connections = new ArrayList<Connection>();

	private MemleakServer() {
	}

	/**
	 * Starts the server speaking protocol major version 2 (MLP 2.x) or 3 (MLP 3.17). A server
	 * that already runs with that version, on the port asked for or when any port will do, is
	 * kept with its connections; any other running server is stopped first. Prints
	 * {@code memleak server listening on port <N>} when it starts one.
	 *
	 * @param port the TCP port, 0 for any free one.
	 * @return the bound port.
	 */
	public static synchronized int start(int port, int majorVersion) throws IOException {
		if (majorVersion != 2 && majorVersion != 3) {
			throw new IllegalArgumentException("Unsupported memleak protocol version " + majorVersion);
		}
		if (serverSocket != null && majorVersion == MemleakServer.majorVersion
				&& (port == 0 || port == serverSocket.getLocalPort())) {
			return serverSocket.getLocalPort();
		}
		stop();
		final ServerSocket ss = new ServerSocket(port);
		serverSocket = ss;
		MemleakServer.majorVersion = majorVersion;
		Thread acceptor = new Thread("memleak server acceptor") {
			@Override
			public void run() {
				try {
					while (true) {
						Socket s = ss.accept();
						Connection c = new Connection(s, MemleakServer.majorVersion == 3);
						synchronized (MemleakServer.class) {
							connections.add(c);
						}
						c.start();
					}
				} catch (IOException e) {
					// server socket closed by stop()
				}
			}
		};
		Heap.own(acceptor);
		acceptor.setDaemon(true);
		acceptor.start();
		System.out.println("memleak server listening on port " + ss.getLocalPort());
		System.out.flush();
		return ss.getLocalPort();
	}

	/** Stops the server and closes its connections; does nothing when none runs. */
	public static synchronized void stop() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				// closing anyway
			}
			serverSocket = null;
		}
		for (Connection c : new ArrayList<Connection>(connections)) {
			c.close();
		}
		connections.clear();
	}

	/** The port the server listens on, 0 when none runs. */
	public static synchronized int getPort() {
		return serverSocket == null ? 0 : serverSocket.getLocalPort();
	}

	/** The protocol major versions {@link #start} accepts. */
	public static int[] getVersions() {
		return new int[] {2, 3};
	}

	static synchronized void removed(Connection c) {
		connections.remove(c);
	}

	static synchronized long getTrendMillis() {
		return trendMillis;
	}

	static synchronized void setTrendMillis(long millis) {
		trendMillis = millis;
	}
}
