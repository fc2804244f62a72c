/*
 * Base for operation failures such as timeouts and requests that are too complex.
 */
package com.lansatra.memleak;

public class OperationException extends MemLeakException {
    public OperationException(String message){
        super(message);
    }
}
