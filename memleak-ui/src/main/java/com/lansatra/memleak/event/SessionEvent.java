package com.lansatra.memleak.event;

import java.util.EventObject;

/**
 * A change of the session: the state of a screen changed, or the connection ended.
 */
public class SessionEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/** A screen changed its state (e.g. trend analysis started or stopped). */
	public static final int STATE_CHANGED = 10;

	/** The connection was closed on request. */
	public static final int DISCONNECTED = 20;

	/** The connection was lost. */
	public static final int CONNECTION_LOST = 61;

	private final int eventType;

	public SessionEvent(Object source, int eventType) {
		super(source);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
