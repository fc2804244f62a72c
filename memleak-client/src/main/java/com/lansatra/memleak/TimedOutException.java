/*
 * Operation failure type for running past a time limit.
 */
package com.lansatra.memleak;

public class TimedOutException extends OperationException {
    public TimedOutException(String message) {
        super(message);
    }
}
