/*
 * Base checked exception for the client, built from a message or a cause.
 */
package com.lansatra.memleak;

public class MemLeakException extends Exception {
	public MemLeakException(String message){
		super(message);
	}
	public MemLeakException(Throwable cause){
		super(cause);
	}
}
