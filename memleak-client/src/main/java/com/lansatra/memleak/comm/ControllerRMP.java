/*
 * Controls the same MLS service over an RmpConnection, using text queries and commands. "SMEM"
 * plus "version#port" starts it, "EMEM" stops it, "MPOR" reads its port and "MVER" lists protocol
 * versions. Each call opens a connection, requires version 2 in the MVER reply, sends the command
 * and/or query, and closes the connection. A reply starting with "class " is server-side error
 * text that is turned into an exception with a kind; the user name and password are accepted but
 * never stored.
 */
package com.lansatra.memleak.comm;

import com.lansatra.common.rmp.JRockitConnectionException;
import com.lansatra.console.connection.JRockitServerException;
import com.lansatra.console.connection.RmpConnection;
import com.lansatra.console.connection.RmpPushHandler;

import java.util.StringTokenizer;

public class ControllerRMP implements Controller 
{
	public static final String PROTOCOL = "RMP";
	public static final int DEFAULT_PORT = 7090;
	/**
	 * Sent as the first part of the start argument and required in the MVER reply.
	 */
	private static final int SUPPORTED_PROTOCOL_VERSION = 2;

	private String m_hostName;
	private int m_port;

	/**
	 * This push handler does nothing.
	 */
	private static class DummyPushHandler implements RmpPushHandler
	{
		/**
		 * Pushed values are discarded; the connection constructor requires a handler.
		 */
		public void dispatch(long subscriptionID,
				             long timestamp,
				             String aspectRmpName,            
				             String aspectValue)
		{
		}
	}

	public ControllerRMP(String hostName,
            			 int port,
            			 String userName,
            			 String password) {
		m_hostName = hostName;
		// Port 0 becomes 7090.
		m_port = port != 0 ? port : DEFAULT_PORT;
	}

	private RmpConnection getServerConnection() throws MemLeakControllerException {
		RmpConnection rmpConnection;
		
		try {
			// Errors reported through the connection's handler are ignored; a failure to connect
			// becomes a KIND_GENERAL exception.
			rmpConnection =	new RmpConnection(m_hostName,
                                              m_port,
                                              new DummyPushHandler(), 
	                        	              RmpConnection.IGNORING_ERROR_HANDLER);
		}
		catch (JRockitConnectionException jrce) {
			throw new MemLeakControllerException(jrce);
		}
		
		return(rmpConnection);
	}

	/**
	 * A null command skips sending and counts as success. A command that returns false skips the
	 * query, and a null query returns null. Server exceptions become KIND_GENERAL, connection
	 * exceptions KIND_UNSUPPORTED_JVM.
	 */
	private String connectAndInvoke(String command, String params, String query) throws MemLeakControllerException {
		
		RmpConnection connection = null;
		
		try {
			connection = getServerConnection();
			
			checkRequiredProtocolVersion(connection);

			boolean status = ( command!=null ? 
					            ( params!=null ? connection.sendCommand(command, params) : connection.sendCommand(command) )
							:true );
			
			return (status && query!=null ? connection.sendQuery(query) : null);
		}
		catch (MemLeakControllerException mce) {
			throw mce;
		}
		catch (JRockitServerException jrse) {
			throw new MemLeakControllerException(jrse);
		}
		catch (JRockitConnectionException jrce) {
			throw new MemLeakControllerException(jrce, MemLeakControllerException.KIND_UNSUPPORTED_JVM);
		}
		finally {
			if (connection!=null) {
				// Closed on every path, including after the version check fails.
				connection.close();
			}
		}
	}
	
	/**
	 * @see com.lansatra.memleak.comm.Controller#startMLS()
	 */
	public int startMLS() throws MemLeakControllerException
	{
		return(startMLS(0));
	}
	
	/**
	 * @see com.lansatra.memleak.comm.Controller#startMLS(int)
	 */
	public int startMLS(int port) throws MemLeakControllerException {

		// For port 0 the argument is "2#0", so the query is "SMEM2#0".
		String argument = SUPPORTED_PROTOCOL_VERSION + "#" + port;
		 
		// Starting is done with a query, not a command, so the port comes back as the reply.
		String portString = connectAndInvoke(null, null, "SMEM" + argument);
		
		// Must run before parsing so error text is reported with its kind instead of as a
		// non-integer value.
		checkForException(portString);
		
		if (portString!=null) {
			try {
				return(Integer.parseInt(portString));
			}
			catch (NumberFormatException e) {
				throw new MemLeakControllerException("Start MLS returned a non integer value! (This shouldn't happen - please contact support.)");
			}
		}
		else {
			// A null reply means no port and is returned as 0.
			return(0);
		}
	}

	private static void checkForException(String response) throws MemLeakControllerException {
		if (response!=null && response.startsWith("class ")) {
			// Something has gone wrong on the server side!
			int colonPos = response.indexOf(':');
			
			if (colonPos<0) {
				// Well there was no colon so lets not do anything
				// return value will probably be some other problem.
				return;
			} 
			
			// Index 6 skips "class ". For "class a.B:text", exName is "a.B" and msg is "text";
			// only IllegalAccessException gives KIND_LICENSE, and the rest give KIND_CONNECTION.
			String exName = response.substring(6, colonPos);
			String msg = response.substring(colonPos+1);
			
			int kind = MemLeakControllerException.KIND_CONNECTION;
			
			if (exName.equals("java.lang.IllegalAccessException")) {
				kind = MemLeakControllerException.KIND_LICENSE;
			}
			
			throw new MemLeakControllerException(msg, kind);
		}
	}
	
	/**
	 * @see com.lansatra.memleak.comm.Controller#shutDownMLS()
	 */
	public void shutDownMLS() throws MemLeakControllerException {

		// Sent as a command with no query, so nothing is returned to check.
		connectAndInvoke("EMEM", null, null);
	}
	
	/**
	 * @see com.lansatra.memleak.comm.Controller#getMLSPort()
	 */
	public int getMLSPort() throws MemLeakControllerException {
		String portString = connectAndInvoke(null, null, "MPOR");
		
		// As for startMLS, an error text in place of the port is reported as such.
		checkForException(portString);
		
		if (portString!=null) {
			try {
				return(Integer.parseInt(portString));
			}
			catch (NumberFormatException e) {
				throw new MemLeakControllerException("getMLSPort() returned a non integer value! (This shouldn't happen - please contact support.)");
			}
		}
		else {
			return(0);
		}
	}
	
	/**
	 * Translates a string with comma separated values into an array.
	 * The comma separated values are required to be integers.
	 * 
	 * @param commaSepVersions 
	 * @return
	 */
	private int[] parseCSV(String commaSepVersions) throws MemLeakControllerException {
		// Braces and commas are all delimiters, so "{1,2}" yields [1, 2] and "{}" yields an empty
		// array; any other text in a token fails the parse.
		StringTokenizer st = new StringTokenizer(commaSepVersions, "{,}");
		int[] portArray = new int[st.countTokens()];
		
		int i=0;
		
		try {
			while (st.hasMoreElements()) {
				portArray[i++] = Integer.parseInt(st.nextToken());
			}
		} 
		catch (NumberFormatException e) {
			throw new MemLeakControllerException("getAvailableProtocolVersions() returned a non integer value! (This shouldn't happen - please contact support.)");
		}

		return(portArray);
	}
	
	/**
	 * Goes through connectAndInvoke, so the version check also runs here and fails when 2 is not
	 * offered.
	 */
	public int[] getAvailableProtocolVersions() throws MemLeakControllerException {
		
		String verString = connectAndInvoke(null, null, "MVER");
		
		return (verString!=null ? parseCSV(verString) : new int[0]);
	}

	/**
	 * Prints all avaliable versions to System.out
	 *
	 * @throws MemLeakControllerException
	 */
	public void printAvailableProtocolVersions() throws MemLeakControllerException
	{
		RmpConnection connection = null;
		
		try {
			// The prefix is printed before the query, so on failure it is left without a line
			// ending.
			System.out.print("Available versions: ");
			int[] versions = getAvailableProtocolVersions();
			for (int version : versions) {
				System.out.print(version + " ");
			}
			System.out.println("");
		}
		finally {
			if (connection!=null) {
				connection.close();
			}
		}
	}

	/**
	 * Check that correct protocol versions are avaliable.
	 */
	private void checkRequiredProtocolVersion(RmpConnection connection) throws MemLeakControllerException, JRockitConnectionException, JRockitServerException {
		// Queried on the caller's open connection, before any command is sent.
		String verString = connection.sendQuery("MVER");
		
		if (verString!=null) {
			int[] versions = parseCSV(verString);
			
			for (int version : versions) {
				if (version == SUPPORTED_PROTOCOL_VERSION) {
					return;
				}
			}
			
			// Strips the outer braces for the message, e.g. "{1,3}" becomes "1,3"; a null reply is
			// shown as "null".
			if (verString.length() > 1) {
				verString = verString.substring(1, verString.length()-1);
			}
		}
		
		throw new MemLeakControllerException("Server does not support the protocol version required by the client: " + SUPPORTED_PROTOCOL_VERSION + ".\n" +
				                                 "Sever supports the following version(s): " + verString + ".\n" +
								                 "Make sure you are running a supported version of the JVM.", MemLeakControllerException.KIND_UNSUPPORTED_JVM);
	}
}
