/*
 * Wraps a value already in hand as a Future that is done from the start: it cannot be cancelled,
 * and both get methods return the stored value at once, ignoring any timeout.
 */
package com.lansatra.memleak.util;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A <code>Future</code> that is already completed with its value.
 */
public class Present<T> implements Future<T> {
    private final T value;

    public Present(T value) {
        this.value = value;
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    public boolean isCancelled() {
        return false;
    }

    public boolean isDone() {
        return true;
    }

    public T get() {
        return value;
    }

    public T get(long timeout, TimeUnit unit) {
        return value;
    }
}
