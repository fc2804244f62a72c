/*
 * Builds one request: arguments go into an in-memory buffer in call order with DataOutputStream
 * encoding, getRequestData returns those bytes, and the ID can be set once through trySetId.
 */
package com.lansatra.memleak.mlp;

import com.lansatra.memleak.IObjectSpecifier;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ServerRequest {
    private int id;
    private final RequestType requestType;
    private final DataOutputStream dos;
    private final ByteArrayOutputStream baos;
    
    ServerRequest(final RequestType requestType) {
        this.requestType = requestType;
        baos = new ByteArrayOutputStream(100);
        dos = new DataOutputStream(baos);
    }
    
    /**
     * Writes to the in-memory buffer are not expected to fail, so an IOException becomes an
     * unchecked exception instead of being declared by every addArgument.
     */
    private void wrap(final IOException ex) {
        throw new RuntimeException("ByteArrayOutputStream implementation error", 
                ex);
    }
    
    void addArgument(final String string) {
        try {
            // writeUTF writes a two-byte length and then modified UTF-8, so a string whose
            // encoding exceeds 65535 bytes throws and is wrapped.
            dos.writeUTF(string);
        } catch (IOException ex) {
            wrap(ex);
        }
    }
    
    void addArgument(final IObjectSpecifier objectSpec) {
        // Only the object ID goes into the request, through the overload that matches its type.
        addArgument(objectSpec.getObjectId());
    }
    
    void addArgument(final MlpVerbosity verbosity) {
        // Sent as a four-byte int: the ordinal, for example NEW as 1, or -1 for null.
        addArgument(verbosity != null ? verbosity.ordinal() : -1);
    }
    
    void addVerbosity(final MlpVerbosity objects, 
            final MlpVerbosity classes, final MlpVerbosity classLoaders) 
    {
        // The three levels are always written in this order: objects, classes, class loaders.
        addArgument(objects);
        addArgument(classes);
        addArgument(classLoaders);
    }
    
    void addArgument(final int i) {
        try {
            dos.writeInt(i);
        } catch (IOException ex) {
            wrap(ex);
        }
    }
    
    void addArgument(final long l) {
        try {
            dos.writeLong(l);
        } catch (IOException ex) {
            wrap(ex);
        }
    }
    
    void addArgument(final boolean b) {
        try {
            dos.writeBoolean(b);
        } catch (IOException ex) {
            wrap(ex);
        }
    }
    
    byte[] getRequestData() {
        return baos.toByteArray();
    }
    
    RequestType getType() {
        return requestType;
    }
    
    boolean trySetId(final int newId) {
        // An ID of 0 means none is set yet, so passing 0 leaves the request open to a later ID.
        if (this.id == 0) {
            this.id = newId;
            return true;
        }
        return false;
    }
    
    int getId() {
        return id;
    }
}
