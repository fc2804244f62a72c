package com.lansatra.memleak;

/**
 * Base type for failures while inspecting a single object.
 */
public class InspectException extends MemLeakException {
	/**
	 * Wraps an exception that should never occur in a RuntimeException and throws it.
	 */
	public static <T> T unhandled(final Exception exception) throws InspectException {
		// Always throws; the generic return type lets callers write "return unhandled(e)".
		throw new RuntimeException(exception);
	}

	public InspectException(String message){
		super(message);
	}
}
