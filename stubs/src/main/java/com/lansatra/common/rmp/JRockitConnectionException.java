/*
 * Stand-in for the management console's RMP connection error (the console can't be had here).
 * Thrown when the RMP connection can't be made or breaks.
 */
package com.lansatra.common.rmp;

public class JRockitConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public JRockitConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
