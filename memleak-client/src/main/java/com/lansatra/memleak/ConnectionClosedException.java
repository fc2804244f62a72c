/*
 * Exception for a closed connection that records whether the close was intentional. The
 * no-argument constructor sets that flag. The wrapping constructor copies it from a wrapped
 * closed-connection exception.
 */
package com.lansatra.memleak;

import com.lansatra.memleak.spi.SpiException;

public class ConnectionClosedException extends SpiException {
    private static final long serialVersionUID = -2151825742725394341L;

    private final boolean intentionalClose;

    public ConnectionClosedException(Exception cause) {
        super(cause);
        // A rewrapped closed-connection exception keeps its flag; any other cause, including null,
        // gives false.
        this.intentionalClose = cause instanceof ConnectionClosedException &&
                ((ConnectionClosedException) cause).isIntentionallyClosed();
    }

    public ConnectionClosedException() {
        // The cast picks the Throwable constructor, so no cause is attached.
        super((Throwable) null);
        this.intentionalClose = true;
    }

    public boolean isIntentionallyClosed() {
        return intentionalClose;
    }
}
