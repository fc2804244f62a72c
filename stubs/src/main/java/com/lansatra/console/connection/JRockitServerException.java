/*
 * Stand-in for the management console's RMP server error (the console can't be had here).
 * Thrown when the JVM at the other end of an RMP connection answers a request with an error.
 */
package com.lansatra.console.connection;

public class JRockitServerException extends Exception {
	private static final long serialVersionUID = 1L;

	public JRockitServerException(String message) {
		super(message);
	}
}
