/*
 * Thrown when a field lookup by name and type finds no match.
 */
package com.lansatra.memleak;

public class NoMatchingFieldException extends InspectException {
    public NoMatchingFieldException(String message) {
        super(message);
    }
}
