package com.lansatra.memleak;

/**
 * An unchecked wrapper of an error that can't be recovered from where it happened, such as a
 * closed connection.
 */
public class FatalException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FatalException(Throwable cause) {
        super(cause);
    }
}
