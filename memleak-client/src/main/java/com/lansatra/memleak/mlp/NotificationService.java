package com.lansatra.memleak.mlp;

import com.lansatra.memleak.INotificationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Delivers the tokens registered for changed keys to the listeners,
 *  using a separate delivery thread.
 * 
 * @param <K> the key type for the proxy notification service.
 */
public class NotificationService<K> implements INotificationService {
    /**
     * @see Deliverer
     */
    private final BlockingQueue<K> changedQueue;
    
    /** maps the keys of the upstream service to the tokens associated with it.
     *  tokens are just arbitrary objects to which the listeners attach their 
     *  semantics.
     */
    private final ConcurrentMap<K, Set<Object>> keyToTokens = 
            new ConcurrentHashMap<K, Set<Object>>();
    
    /** The listeners have to be copied before iteration. So listeners should 
     *  be added and removed seldom. */
    private final ArrayList<IListener> listeners = 
            new ArrayList<IListener>();

    /** the deliverer of the notifications */
    private final Deliverer deliverer;
    
    /** Creates the service and starts its delivery thread.
     * 
     * @param changedQueue the queue on which keys are put after something
     *                 changed. It is read by the {@link Deliverer} of this
     *                 service via method <em>take</em>.
     */
    public NotificationService(final BlockingQueue<K> changedQueue) {
        // Field initializers have already run, so keyToTokens and listeners exist before the
        // delivery thread starts.
        this.changedQueue = changedQueue;
        this.deliverer = new Deliverer();
        final Thread deliveryThread = 
                new Thread(this.deliverer, "Notification delivery thread");
        // The thread starts before the constructor returns. It is a daemon, as the channel's
        // threads are, so it does not keep the JVM alive once the connection is destroyed.
        deliveryThread.setDaemon(true);
        deliveryThread.start();
    }
    
    /** The runnable used for delivery of the notifications.
     */
    private class Deliverer implements Runnable {
        /** the batch size for how many keys are taken at once. */
        private static final int BATCH_SIZE = 100;
        /** flag saying, if the deliverer is still running */
        private volatile boolean running = true;
        
        /**
         * Take one or more keys from the notification queue and fire
         * them together.
         * 
         * @see java.lang.Runnable#run()
         */
        public void run() {
            /** the "changed" event takes this batch for each iteration */
            List<K> batch = new ArrayList<K>(BATCH_SIZE);
            // running is only checked between batches. After shutdown, the thread stays blocked in
            // take until one more key arrives.
            while (running) {
                batch.clear();
                try {
                    // block for the first key, then add whatever else is queued
                    batch.add(changedQueue.take());
                    // A batch holds at most BATCH_SIZE keys: one from take plus up to 99 drained
                    // ones.
                    changedQueue.drainTo(batch, BATCH_SIZE - 1);
                    final Set<Object> tokenSet = 
                            new HashSet<Object>(batch.size());
                    for(K key : batch) {
                        final Set<Object> tokensForKey = 
                                keyToTokens.remove(key);
                        if(tokensForKey != null) {
                            // Locks the same set that addToken locks, so copying never overlaps an
                            // add.
                            synchronized(tokensForKey) {
                                tokenSet.addAll(tokensForKey);
                            }
                        }
                    }
                    // Keys without tokens produce no event.
                    if (!tokenSet.isEmpty()) {
                        fireChanges(Collections.unmodifiableSet(tokenSet));
                    }
                } catch (InterruptedException ex) {
                    MlpUtil.log(ex);
                }
            }
        }
        /** shutdown: Let the Deliverer ends when it processes the next 
         *            element from the delegate queue. 
         */
        public void shutdown() {
            running = false;
        }
    }
    
    /* --- inherited doc --- */
    public void addListener(IListener listener) {
        synchronized(listeners) {
            // A listener that is already present, compared with equals, is not added twice.
            if(!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /* --- inherited doc --- */
    public void removeListener(IListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }
    
    /** Called by the {@link Deliverer} in order to deliver
     *  the notification of the changes.
     * 
     *  @param tokenSet the set of the tokens 
     */
    protected void fireChanges(final Set<Object> tokenSet) {
        /* the listener list is copied to handle changes to it while processing */
        IListener[] listenersCopy;
        synchronized(listeners) {
            // The copy is taken under the lock, and the listeners are called outside it. A
            // listener can then add or remove listeners while being notified.
            listenersCopy = 
                    listeners.toArray(IListener.EMPTY_ARRAY);
        }
        for(IListener listener : listenersCopy) {
            // A failing listener is logged; the others and later deliveries still go ahead.
            try {
                listener.somethingChanged(tokenSet);
            } catch (RuntimeException ex) {
                MlpUtil.log(ex);
            }
        }
    }
    
    /** Adds a token to the list of tokens for a key. The token will come with 
     *  the notification about a change of this key.
     * 
     * @param key the key belonging to the value to watch. 
     *            This key is expected on the queue {@link #changedQueue}.
     * @param token the token, informing the recipient about the context of 
     *            the change of the corresponding field.
     */
    public void addToken(final K key, final Object token) {
        // If two callers race for a new key, putIfAbsent lets one set win. The loser adds its
        // token to the winning set below.
        Set<Object> tokensForKey = keyToTokens.get(key);
        if(tokensForKey == null) {
            final Set<Object> newSet = new HashSet<Object>();
            newSet.add(token);
            tokensForKey = 
                    keyToTokens.putIfAbsent(key, newSet);
            if (tokensForKey == null) {
                // insert was successful
                return;
            }
            // else: another set was inserted first, add the token to it below
        }
        synchronized(tokensForKey) {
            // The deliverer removes a key's set before it copies it under this lock, so a set
            // still mapped here is copied after the add.
            if (keyToTokens.get(key) == tokensForKey) {
                tokensForKey.add(token);
                return;
            }
        }
        // The deliverer took the set meanwhile: the token goes into a new one.
        addToken(key, token);
    }
    
    /* --- inherited doc --- */
    public void shutdown() {
        deliverer.shutdown();
    }
}
