/*
 * Receives session events; SessionEventManager delivers them on the event thread.
 */
package com.lansatra.memleak.event;

import java.util.EventListener;

public interface SessionEventListener extends EventListener {
	void sessionEvent(SessionEvent evt);
}
