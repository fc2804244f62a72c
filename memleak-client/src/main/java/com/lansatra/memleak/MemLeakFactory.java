/*
 * Opens a server connection through AbstractMemLeak and reports its SpiException as an
 * IOException.
 */
package com.lansatra.memleak;

import com.lansatra.memleak.mlp.AbstractMemLeak;
import com.lansatra.memleak.spi.SpiException;

import java.io.IOException;

public class MemLeakFactory {
    public static final int[] SUPPORTED_PROTOCOL_VERSIONS = new int[]{3, 2};

    public static IMemLeak createMemLeak(String host, int port) throws IOException {
        try {
            return AbstractMemLeak.createMemLeak(host, port);
        } catch (SpiException e) {
            IOException ioException = new IOException();
            // initCause attaches the SpiException, so callers can still reach its details through
            // getCause.
            ioException.initCause(e);
            throw ioException;
        }
    }
}
