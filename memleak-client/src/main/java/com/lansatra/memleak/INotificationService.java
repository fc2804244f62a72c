package com.lansatra.memleak;

import java.util.Set;

/**
 * Lets listeners be notified about changes.
 */
public interface INotificationService {
    /**
     * Add a listener for changes
     *
     * @param listener to add
     */
    void addListener(IListener listener);

    /**
     * Remove a listener for changes
     *
     * @param listener to remove
     */
    void removeListener(IListener listener);

    /**
     * Receives the set of keys whose data changed; the set may hold several keys per call.
     */
    public interface IListener {
        IListener[] EMPTY_ARRAY = {};

        void somethingChanged(Set<Object> keys);
    }
}
