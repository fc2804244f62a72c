/*
 * Stand-in for the management interface of the console MBean of a JVM with built-in memleak
 * support (such a JVM can't be had here). See JRockitConsole.
 */
package bea.jrockit.management;

import java.io.IOException;

public interface JRockitConsoleMBean {

	/** Starts the memleak server speaking the protocol version asked for; port 0 = a free port. Returns the port. */
	int startServer(int protocolVersion, int port) throws IOException;

	void shutDownServer();

	/** The port of the running memleak server, 0 when none runs. */
	int getServerPort();

	int[] getProtocolVersions();
}
