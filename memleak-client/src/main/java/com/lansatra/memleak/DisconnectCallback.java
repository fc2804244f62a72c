package com.lansatra.memleak;

/**
 * Used to notify when a connection is closed.
 */
public interface DisconnectCallback {
    /**
     * The reason may be a ConnectionClosedException whose flag tells a requested close from a
     * failure.
     */
    void disconnectEvent(Exception reason);
}
