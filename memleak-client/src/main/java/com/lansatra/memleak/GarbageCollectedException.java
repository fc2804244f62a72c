/*
 * Thrown when the object being inspected has already been garbage collected.
 */
package com.lansatra.memleak;

public class GarbageCollectedException extends InspectException {
    public GarbageCollectedException(String message) {
        super(message);
    }
}
