package com.lansatra.memleak.comm;

import java.io.IOException;

/**
 * This class represents the exceptions raised by MemLeakController. 
 * It provides the following possible types of errors 
 * 
 * <li> KIND_GENERAL : the default exception kind
 * <li> KIND_UNSUPPORTED_JVM : the JVM to which the MLS client connects 
 * 							  does not support MLS.
 * <li> KIND_LICENSE : This means that either No license was found or
 *                     the currently available license is not sufficient.
 * <li> KIND_CONNECTION : Signals that a problem other than licensing has occured.
 *                        ie. complete connection failure.
 */
public class MemLeakControllerException extends IOException {

	private static final long serialVersionUID = -8203009545982262086L;

	/**
	 * The kinds are plain int codes that callers compare with getKind.
	 */
	public static final int KIND_GENERAL = 0, KIND_UNSUPPORTED_JVM = 1, KIND_LICENSE = 2, KIND_CONNECTION = 3;
	
	private final int m_kind;
	
	/**
	 * Creates a new MLS exception with the cause and error type of an old one
	 * 
	 * @param old Old Memory leak controller exception
	 * @param msg Message for the exception
	 */
	public MemLeakControllerException(MemLeakControllerException old, String msg) {
		// Keeps the kind and cause of the old exception but replaces its message. A
		// MemLeakControllerException built from a message has no cause, so its cause is null.
		this(old.getCause(), old.getKind(), msg);
	}
	
	/**
	 * Creates a new MLS exception with a specific error type
	 * 
	 * @param cause Wrapped Throwable
	 * @param kind Exception error type
	 * @param msg Message for the exception
	 */
	public MemLeakControllerException(Throwable cause, int kind, String msg) {
		super(msg);
		// initCause may be called only once, so constructors that take a cause must not chain to a
		// constructor that also sets one.
		this.initCause(cause);
		m_kind = kind;
	}
	
	/**
	 * Creates a new MLS exception with a specific error type
	 * 
	 * @param cause Wrapped Throwable
	 * @param kind Exception error type
	 */
	public MemLeakControllerException(Throwable cause, int kind) {
		// The message is copied from the cause; a null cause throws NullPointerException here.
		this(cause, kind, cause.getMessage());
	}

	/**
	 * Creates a new general MLS exception
	 * 
	 * @param cause Wrapped Throwable
	 */
	public MemLeakControllerException(Throwable cause) {
		this(cause, KIND_GENERAL);
	}
	
	/**
	 * Creates a new MLS exception with a specific error type
	 * 
	 * @param msg Message for this exception
	 * @param kind Exception error type
	 */
	public MemLeakControllerException(String msg, int kind) {
		super(msg);
		m_kind = kind;
	}

	/**
	 * Creates a new MLS exception of type KIND_GENERAL
	 * 
	 * @param msg Message for this exception
	 */
	public MemLeakControllerException(String msg) {
		this(msg, KIND_GENERAL);
	}

	/**
	 * Get the kind of this exception
	 * 
	 * @return The kind of this exception
	 */
	public int getKind() {
		return m_kind;
	}
}
