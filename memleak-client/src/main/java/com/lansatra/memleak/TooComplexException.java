/*
 * Operation failure type for a request that is too complex.
 */
package com.lansatra.memleak;

public class TooComplexException extends OperationException {
    public TooComplexException(String message) {
        super(message);
    }
}
