/*
 * Stand-in for the RMP management listener of a JVM with built-in memleak support (such a JVM
 * can't be had here). Started by the agent option rmp=<port>, it answers the line-based exchange
 * of the RMP client stand-in (com.lansatra.console.connection.RmpConnection) for
 * comm.ControllerRMP:
 *   "Q MVER"                  -> "R {2,3}"     protocol versions of the memleak server
 *   "Q SMEM<version>#<port>"  -> "R <port>"    starts the memleak server (port 0 = a free one),
 *                                "R class <exception>:<message>" when it can't
 *   "Q MPOR"                  -> "R <port>"    0 when no memleak server runs
 *   "C EMEM"                  -> "R OK"        stops the memleak server
 *   anything else             -> "E <message>"
 */
package com.lansatra.memleak.agent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

public final class RmpListener {

	private RmpListener() {
	}

	/** Listens on the port (0 = a free one) on the loopback address, says so on stdout and returns the port. */
	public static int start(int port) throws IOException {
		final ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = Heap.own(new Thread(() -> {
			while (true) {
				try {
					Socket socket = serverSocket.accept();
					Thread handler = Heap.own(new Thread(() -> serve(socket), "memleak RMP connection"));
					handler.setDaemon(true);
					handler.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "memleak RMP listener"));
		acceptor.setDaemon(true);
		acceptor.start();
		System.out.println("memleak RMP listening on port " + serverSocket.getLocalPort());
		return serverSocket.getLocalPort();
	}

	private static void serve(Socket socket) {
		try (Socket s = socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
			String line;
			while ((line = in.readLine()) != null) {
				out.println(answer(line));
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	static String answer(String line) {
		if (line.equals("Q MVER")) {
			StringJoiner versions = new StringJoiner(",", "{", "}");
			for (int version : MemleakServer.getVersions()) {
				versions.add(String.valueOf(version));
			}
			return "R " + versions;
		}
		if (line.equals("Q MPOR")) {
			return "R " + MemleakServer.getPort();
		}
		if (line.startsWith("Q SMEM")) {
			try {
				String argument = line.substring(6);
				int hash = argument.indexOf('#');
				return "R " + MemleakServer.start(Integer.parseInt(argument.substring(hash + 1)),
						Integer.parseInt(argument.substring(0, hash)));
			} catch (Exception e) {
				return "R class " + e.getClass().getName() + ":" + String.valueOf(e.getMessage()).replace('\n', ' ');
			}
		}
		if (line.equals("C EMEM")) {
			MemleakServer.stop();
			return "R OK";
		}
		return "E unknown request: " + line;
	}
}
