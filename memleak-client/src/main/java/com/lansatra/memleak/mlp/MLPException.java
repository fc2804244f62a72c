/*
 * Exception for this package, built from a message or a cause.
 */
package com.lansatra.memleak.mlp;

import com.lansatra.memleak.spi.SpiException;

public class MLPException extends SpiException {

	public MLPException(Throwable cause) {
		super(cause);
	}

	public MLPException(String message) {
		super(message);
	}
}
