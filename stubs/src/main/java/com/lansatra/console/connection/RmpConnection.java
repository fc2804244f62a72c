/*
 * Stand-in for the management console's RMP client connection (the console can't be had here).
 * It speaks a plain line-based text exchange over TCP with the RMP listener of the stand-in agent
 * (com.lansatra.memleak.agent.RmpListener):
 *   client: "Q <query>"             server: "R <text>", "N" (no value) or "E <message>"
 *   client: "C <command>[ <params>]" server: "R OK", "R FAIL" or "E <message>"
 * Pushed values are not used by its callers and are never sent.
 */
package com.lansatra.console.connection;

import com.lansatra.common.rmp.JRockitConnectionException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class RmpConnection {

	/** Told of the errors of a connection. */
	public interface ErrorHandler {
		void connectionError(Exception e);
	}

	/** An error handler that drops what it is told. */
	public static final ErrorHandler IGNORING_ERROR_HANDLER = new ErrorHandler() {
		public void connectionError(Exception e) {
		}
	};

	private static final int CONNECT_TIMEOUT_MS = 10000;

	private final Socket socket;
	private final BufferedReader in;
	private final PrintWriter out;
	private final ErrorHandler errorHandler;

	public RmpConnection(String host, int port, RmpPushHandler pushHandler, ErrorHandler errorHandler)
			throws JRockitConnectionException {
		this.errorHandler = errorHandler;
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new JRockitConnectionException("Could not connect to " + host + ":" + port, e);
		}
	}

	/** Sends a query and returns its value, or null when the JVM has none. */
	public String sendQuery(String query) throws JRockitConnectionException, JRockitServerException {
		return exchange("Q " + query);
	}

	public boolean sendCommand(String command) throws JRockitConnectionException, JRockitServerException {
		return "OK".equals(exchange("C " + command));
	}

	public boolean sendCommand(String command, String params) throws JRockitConnectionException, JRockitServerException {
		return "OK".equals(exchange("C " + command + " " + params));
	}

	private String exchange(String line) throws JRockitConnectionException, JRockitServerException {
		String answer;
		try {
			out.println(line);
			answer = in.readLine();
		} catch (IOException e) {
			errorHandler.connectionError(e);
			throw new JRockitConnectionException("RMP connection failed", e);
		}
		if (answer == null) {
			JRockitConnectionException e = new JRockitConnectionException("RMP connection closed by the server", null);
			errorHandler.connectionError(e);
			throw e;
		}
		if (answer.startsWith("E ")) {
			throw new JRockitServerException(answer.substring(2));
		}
		return answer.startsWith("R ") ? answer.substring(2) : null;
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			errorHandler.connectionError(e);
		}
	}
}
