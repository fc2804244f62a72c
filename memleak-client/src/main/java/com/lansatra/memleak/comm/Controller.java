package com.lansatra.memleak.comm;

/**
 * Asks a target JVM to start or stop its memleak server, or for its port and protocol versions,
 * over one control protocol. Implementations have a public constructor of
 * {@link #CONSTRUCTOR_SIGNATURE}: host name, port, user name and password.
 */
public interface Controller {

	Class<?>[] CONSTRUCTOR_SIGNATURE = new Class<?>[] { String.class, int.class, String.class, String.class };

	/** Starts the memleak server on the default port and returns the port it listens on. */
	int startMLS() throws MemLeakControllerException;

	/** Starts the memleak server on the port asked for and returns the port it listens on. */
	int startMLS(int port) throws MemLeakControllerException;

	void shutDownMLS() throws MemLeakControllerException;

	/** The port of the running memleak server, 0 when none runs. */
	int getMLSPort() throws MemLeakControllerException;

	void printAvailableProtocolVersions() throws MemLeakControllerException;
}
