package com.lansatra.memleak.comm;

public class ControllerDummy implements Controller {

	public static final String PROTOCOL = "MLS";
	public static final int DEFAULT_PORT = 7095;
	
	private int m_port;
	private int m_runningPort;
	
	public ControllerDummy(String hostName, int port, String userName,
			String password) {
		// Connections are stateless in this implementation so we ignore
		// the hostname, username and password.
		
		m_port = port != 0 ? port : DEFAULT_PORT;
		
		// MLS is running on this port if non-zero, otherwise not running
		m_runningPort = 0;
	}

	/* (non-Javadoc)
	 * @see com.lansatra.memleak.comm.Controller#startMLS()
	 */
	@Override
	public int startMLS() throws MemLeakControllerException {
		return startMLS(0);
	}
	
	/* (non-Javadoc)
	 * @see com.lansatra.memleak.comm.Controller#startMLS(int)
	 */
	@Override
	public int startMLS(int desiredPort) throws MemLeakControllerException {
		// A non-zero running port means already started; a second start before shutDownMLS is
		// refused.
		if (m_runningPort!=0) {
			throw new MemLeakControllerException("Another client is already connected, only one client can be connected at a time.\n",
				MemLeakControllerException.KIND_CONNECTION);
		}
		
		// Port 0 means "use the configured default", so startMLS(0) returns the constructor port,
		// or 7095 if that was also 0.
		m_runningPort = ((desiredPort != 0) ? desiredPort : m_port);

		return (m_runningPort);
	}
	
	/* (non-Javadoc)
	 * @see com.lansatra.memleak.comm.Controller#shutDownMLS()
	 */
	@Override
	public void shutDownMLS() throws MemLeakControllerException {
		m_runningPort = 0;
	}
	
	/* (non-Javadoc)
	 * @see com.lansatra.memleak.comm.Controller#getMLSPort()
	 */
	@Override
	public int getMLSPort() throws MemLeakControllerException {
		return (m_runningPort);
	}

	/* (non-Javadoc)
	 * @see com.lansatra.memleak.comm.Controller#printAvailableProtocolVersions()
	 */
	@Override
	public void printAvailableProtocolVersions() throws MemLeakControllerException {
		// Do nothing.
	}
}
