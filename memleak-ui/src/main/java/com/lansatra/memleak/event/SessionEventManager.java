package com.lansatra.memleak.event;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Delivers session events to the screens, always on the event thread.
 */
public class SessionEventManager {
	private final List<SessionEventListener> listeners = new ArrayList<SessionEventListener>();

	public synchronized void addListener(SessionEventListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void removeListener(SessionEventListener listener) {
		listeners.remove(listener);
	}

	/** Tells the screens that the state of source changed. */
	public void fireStateChanges(Object source) {
		fireEvent(new SessionEvent(source, SessionEvent.STATE_CHANGED));
	}

	public void fireEvent(final SessionEvent event) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireEvent(event);
				}
			});
			return;
		}
		SessionEventListener[] copy;
		synchronized (this) {
			// A listener may remove itself while handling the event.
			copy = listeners.toArray(new SessionEventListener[listeners.size()]);
		}
		for (SessionEventListener listener : copy) {
			listener.sessionEvent(event);
		}
	}
}
