package com.lansatra.memleak.comm;

import com.lansatra.memleak.IMemLeak;
import com.lansatra.memleak.MemLeakFactory;
import com.lansatra.memleak.mlp.MlpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * RemoteMLSController is a main class intended to be run remotely. It contains 
 * all methods needed to start/stop MLS and get MLS port no.
 * 
 * Additionally it knows and provides descriptions of the protocols available 
 * for connecting with MLS servers.
 */
public class RemoteMLSController {

	/** Map with ProtocolDescriptors with protocol ids as keys. */
	private static Map<String, ProtocolDescriptor> DESCRIPTOR_BY_ID = new HashMap<String, ProtocolDescriptor>();

	/**
	 * List with all ProtocolDescriptors in the order defined by
	 * addProtocol().
	 */
	private static List<ProtocolDescriptor> DESCRIPTORS = new ArrayList<ProtocolDescriptor>();

	static {
		// Registration order is the fallback order: getAvailableDescriptor and getController try
		// RJMX first, then RMP, then MLS. The port given here is only the protocol's default port.
		addProtocol(ControllerRJMX.PROTOCOL, "RJMX (JDK 5.0 and above)", ControllerRJMX.DEFAULT_PORT, "com.lansatra.memleak.comm.ControllerRJMX");
		addProtocol(ControllerRMP.PROTOCOL, "RMP (JDK 1.4)", ControllerRMP.DEFAULT_PORT, "com.lansatra.memleak.comm.ControllerRMP");
		addProtocol(ControllerDummy.PROTOCOL, "Memleak (server already running)", ControllerDummy.DEFAULT_PORT, "com.lansatra.memleak.comm.ControllerDummy");
	}

	/** Add protocol to the info tables */
	private static void addProtocol(String id, String description, int port, String ctrlClass) {
		final ProtocolDescriptor descriptor = new ProtocolDescriptor(id, description, port, ctrlClass);
		// The key is lower-cased so that getDescriptor matches ids regardless of case. A second
		// protocol with the same id would replace the map entry but still be appended to the list.
		DESCRIPTOR_BY_ID.put(id.toLowerCase(), descriptor);
		DESCRIPTORS.add(descriptor);
	}

	/**
	 * Encapsulates information about an MLS thread remote control protocol,
	 * allowing external code to choose an appropriate protocol prior to
	 * instantiating its controller.
	 */
	static public class ProtocolDescriptor {
		
		/** Protocol identifier */
		private String id;
		
		/** Human readable description of the protocol */
		private String description;
		
		/** Default remote MLS port for this protocol */
		private int defaultPort;
		
		/** Name of the Controller implementation class for this protocol */
		private String className;
		
		/** True if a check for dependent classes has been made */
		private boolean tested;
		
		/** True if all dependent classes for the protocol are available */
		private boolean available;

		/** Constructor */
		private ProtocolDescriptor(String id, String description, int port, String className) {
			this.id = id;
			this.description = description;
			this.defaultPort = port;
			this.className = className;
		}

		/** 
		 * Returns true if all dependencies of this protocol can be 
		 * initialized/constructed by JVM.
		 */
		public boolean isAvailable() {
			// The class-loading check runs once per descriptor, and later calls return the cached
			// flag.
			if (!tested) {
				try {
					// forName also initializes the class, so a failing static initializer raises
					// ExceptionInInitializerError. That is a LinkageError and marks the protocol
					// unavailable.
					Class.forName(this.className);
					available = true;
				}
				catch (ClassNotFoundException cnfe) {
					available = false;
				}
				catch (LinkageError le) {
					available = false;
				}
				tested = true;
			}
			return available;
		}
		
		/** Getter */
		public String getID() {
			return id;
		}

		/** Getter */
		public String getDescription() {
			return description;
		}

		/** Adds available/unavailable flag to the description. */
		@Override
		public String toString() {
			return isAvailable()
				? description
				: description + " <unavailable>";
		}

		/**
		 * Returns the default port for connecting to remote MLS using this 
		 * protocol.
		 */
		public int getDefaultPort() {
			return defaultPort;
		}

		/** Tells which Controller class to instantiate when using this protocol */
		private String getClassName() {
			return className;
		}
	}

	/**
	 * Main method used to start, stop or ask RemoteMLSController for
	 * port on which MLS is listening for connections.
	 */
	public static void main(String[] args) {
		
		// Check arguments
		if (args.length < 3 || args.length > 5) {
			System.out.println("Usage:");
			System.out.println("\t" + RemoteMLSController.class.getName() + " <command> <hostName> <port> <username> <password>");
			System.out.println("\nUsername and password is optional. Command is [start|stop|port|versions]");
			
			return;
		}

		String command = args[0];
		String hostName = args[1];
		String userName = null;
		String password = null;
		// A non-numeric port makes parseInt throw NumberFormatException, which is not caught here.
		final int port = Integer.parseInt(args[2]);
		if (args.length > 3) {
			userName = args[3];
			if (args.length > 4) {
				password = args[4];
			}
		}

		// Start command
		try {
			// A null protocol means every registered protocol is tried in order. The controller is
			// built before the command is checked, so even "versions" or an unknown command needs
			// a working connection.
			Controller starter = getController(null, hostName, port, userName, password);
			
			if (command.equals("start")) {
				System.out.println("Attempting to start MLS...");

				int port2 = starter.startMLS();
				System.out.println("MLS started on port " + port2 + ".");
			}
			// Stop command
			else if (command.equals("stop")) {
				System.out.println("Attempting to shut down MLS...");
				starter.shutDownMLS();
				System.out.println("Shut down command sent.");
			}
			// Port command
			else if (command.equals("port")) {
				System.out.println("Retrieving port no...");
				int p = starter.getMLSPort();
				// A port of 0 is how the controller reports that no MLS is running.
				if (p == 0) {
					System.out.println("MLS not started.");
				}
				else {
					System.out.println("MLS port is " + p + ".");
				}
			} 
			else if (command.equals("versions")) {
				starter.printAvailableProtocolVersions();
			}
			else {
				System.out.println("Unknown command: " + command);
			}
		}
		// Connection problems
		catch (IOException e) {
			MlpUtil.log(e);
		}
	}

	/** 
	 * Matches protocol ids for the MLS remote protocols to protocol
	 * descriptors, ignoring case.
	 */
	static public ProtocolDescriptor getDescriptor(String protocol) {
		return protocol != null
			? DESCRIPTOR_BY_ID.get(protocol.toLowerCase())
			: null;
	}

	/**
	 * Returns the protocol id of the default protocol, or null if no 
	 * protocol is available.
	 */
	public static String getDefaultProtocol() {
		ProtocolDescriptor d = getAvailableDescriptor(null);
		return d != null ? d.getID() : null;
	}

	/** 
	 * Entry point for obtaining a protocol descriptor eligable for use. The 
	 * desired protocol is specified as a protocolID and the function will 
	 * return a descriptor that fulfils the following:
	 * <ul>
	 * <li>It is a viable implementation as per isAvailable()
	 * <li>If desired is null or not available, the first available
	 *     descriptor is returned.
	 * <li>If desired is available at the point of the call, then 
	 *     descriptor.getID() equals protocolID
	 * </ul>
	 * 
	 * If no protocol is available null is returned.
	 * 
	 * @param desiredProtocol protocol id or null to return an arbitrary
	 * protocol descriptor as long as it is available.
	 * 
	 * @return a descriptor for a protocol that fulfils the requirements
	 * layed out above, or null if no protocol could be found on the classpath
	 */
	public static ProtocolDescriptor getAvailableDescriptor(String desiredProtocol) {
		ProtocolDescriptor result = getDescriptor(desiredProtocol);
		// An unknown id, a null id or an unavailable protocol all fall through to the first
		// available protocol in registration order.
		if (result == null || !result.isAvailable()) {
			for(Iterator<ProtocolDescriptor> iter = getAllDescriptors(); iter.hasNext();) {
				result = iter.next();
				if (result.isAvailable()) {
					break;
				}
				// Reset so that a null result is returned, not the last unavailable descriptor,
				// when nothing is available.
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * Provides read only access to the information stored about a specific 
	 * protocol for use with MLS.
	 */
	public static Iterator<ProtocolDescriptor> getAllDescriptors() {
		return DESCRIPTORS.iterator();
	}

	/**
	 * Returns a functioning controller for a specific protocol. Falls back to 
	 * use of other protocols if a valid protocol is not found. Throws an 
	 * exception if it could not be initialized.
	 *
	 * @param desiredProtocol protocol to use (falls back to others if not
	 * available). Null means that all registered protocols are tried in order.
	 * 
	 * @param serverName name of the server to connect to using the protocol.
	 * 
	 * @param port port to connect to.
	 * 
	 * @return controller for MLS
	 * 
	 * @throws MemLeakControllerException if no suitable protocol could be
	 * setup.
	 */
	public static Controller getController(String desiredProtocol, String serverName, int port, String userName, String password)
		throws MemLeakControllerException {
		
		// Try desired protocol
		final ProtocolDescriptor descriptor = getDescriptor(desiredProtocol);
		// getDescriptor(null) yields null and tryController returns null for it, so a null
		// protocol goes straight to the loop. A desired protocol that failed is tried once more
		// inside the loop.
		Controller result = tryController(descriptor, serverName, port, userName, password);
		
		// If it fails, try the rest of them
		if (result == null) {
			for(Iterator<ProtocolDescriptor> iter = DESCRIPTORS.iterator(); iter.hasNext();) {
				final ProtocolDescriptor d = iter.next();
				if ((result = tryController(d, serverName, port, userName, password))
					!= null) {
					break;
				}
			}
		}
		
		// If it fails nothing has worked
		if (result == null) {
			// desiredProtocol may be null here, giving "protocol null" in the message. Port 0 is
			// reported as "default ports".
			throw new MemLeakControllerException(
				"Could not connect using protocol " + desiredProtocol
					+ " or fallback protocols on "
					+ (port != 0
						? "port " + port + '.'
						: "default ports."));
		}

		return result;
	}
	
	/**
	 * Instantiates the controller of the given protocol, or returns null if
	 * the protocol is unavailable or the controller could not be created.
	 */
	private static Controller tryController(final ProtocolDescriptor descriptor, String serverName, int port, String userName, String password) {
		Controller result = null;
		if (descriptor != null && descriptor.isAvailable()) {
			try {
				// The implementation must have a public constructor matching
				// Controller.CONSTRUCTOR_SIGNATURE. It receives the host, the port boxed as
				// Integer, the user name and the password, and the last two may be null.
				Class<? extends Controller> impl = ((Class<? extends Controller>)
						Class.forName(descriptor.getClassName()));
				result = impl
					.getConstructor(Controller.CONSTRUCTOR_SIGNATURE)
					.newInstance(new Object[] { serverName, new Integer(port), userName, password});
			}
			// If anything goes wrong we try the next one instead:
			// Exception for access problems, NPE for null-returns etc
			catch (Exception ex) {
				// Do nothing
			}
			// Since we are dynamically linking we need to catch LinkageErrors
			catch (LinkageError ex) {
				// Do nothing
			}
		}
		return result;
	}
	
	/**
	 * Connects to a remote running memleak server.
	 * 
	 * @param serverName name of the remote machine to connect to with our 
	 * 			protocol of choice.
	 * 
	 * @param port remote port to connect to.
	 * 
	 * @param preferredMLSPort a specific port that the remote mls server should try
	 * 			to connect at (=> that memleak server's implementation will try to 
	 * 			connect at that specified port).
	 */
	public static IMemLeak connectTo(String serverName, int port, String userName, String password, int preferredMLSPort) throws IOException {
		Controller controller = getController(null, serverName, port, userName, password);
		// A preferredMLSPort of 0 means no preference. The server may pick another port, which
		// only produces a warning.
		int startPort = controller.startMLS(preferredMLSPort);
		if (preferredMLSPort != 0 && startPort != preferredMLSPort) {
			System.out.println("Warning - could not start mlsserver at " + preferredMLSPort + ". Communication started at " + startPort + " instead.");
		}
		// The returned IMemLeak talks to the port MLS actually started on, not to the controller
		// port.
		return MemLeakFactory.createMemLeak(serverName, startPort);
	}
}
