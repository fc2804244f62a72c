/*
 * Starts, stops and queries the server-side MLS service of a remote JVM over JMX, reaching every
 * javax.management type only through reflection resolved once in the static block. Each public
 * operation goes through connectAndInvoke, which opens a fresh connector and reads the VM version
 * to pick the operation and attribute names and the console MBean object name. It then checks that
 * protocol version 2 is offered, makes the one requested invoke or getAttribute call and closes
 * the connector. The chosen names are instance fields rewritten on every call, so each operation's
 * parameters are built only after that choice, through a ParamConstructor. Failures are mapped
 * onto MemLeakControllerException kinds.
 */
package com.lansatra.memleak.comm;

import com.lansatra.memleak.mlp.MlpUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.naming.CommunicationException;

/**
 * The suppression covers the raw Class and Constructor types that the reflective lookup needs.
 */
@SuppressWarnings("unchecked")
public class ControllerRJMX implements Controller { 

	public static final String PROTOCOL = "RJMX";
	/**
	 * Port used when the constructor is given 0.
	 */
	public static final int DEFAULT_PORT = 7091;
	
	/**
	 * Environment-map key under which the JMX connector receives the two-element user name and
	 * password array.
	 */
	private static final String KEY_CREDENTIALS = "jmx.remote.credentials";
	
	// The next codeset depends on the jrockit version that we are using.
	private String OPERATION_START = null;
	/**
	 * Like OPERATION_START, these three names and CONSOLE_MBEAN_OBJECT_NAME stay null until the
	 * first connectAndInvoke sets them.
	 */
	private String OPERATION_STOP = null;
	private String ATTRIBUTE_PORT = null;
	private String ATTRIBUTE_VERSIONS = null;
	
	/**
	 * Parameter types for the start operation: the protocol version, then the desired port.
	 */
	private static final String[] START_SIGNATURE = new String[]{"int", "int"};

	/**
	 * The only protocol version this client accepts; it is also passed as the start operation's
	 * first argument.
	 */
	private static final int SUPPORTED_PROTOCOL_VERSION = 2;
	
	private Object CONSOLE_MBEAN_OBJECT_NAME;
	
	private String m_hostName;
	private String m_password;
	private String m_userName;
	private int m_port;
	
	// Reflection lookup
	private static Class CLS_MBeanServerConnection, CLS_ObjectName, CLS_JMXConnector, CLS_JMXConnectorFactory, 
		CLS_JMXServiceURL, CLS_AttributeNotFoundException, CLS_MBeanException;

	private static Method MBeanSC_invoke, MBeanSC_getAttribute, JMXCF_newJMXConnector,
		JMXC_connect, JMXC_close, JMXC_getMBeanServerConnection;

	private static Constructor JMXSURL_new, ObjName_new;
	
	/**
	 * If any class or member cannot be resolved, the IllegalStateException escapes class
	 * initialization, so the class cannot be used at all.
	 */
	static
	{
		try {
			CLS_MBeanServerConnection = Class.forName("javax.management.MBeanServerConnection");
			CLS_ObjectName = Class.forName("javax.management.ObjectName");
			CLS_JMXConnector = Class.forName("javax.management.remote.JMXConnector");
			CLS_JMXConnectorFactory = Class.forName("javax.management.remote.JMXConnectorFactory");
			CLS_JMXServiceURL = Class.forName("javax.management.remote.JMXServiceURL");
			
			CLS_AttributeNotFoundException = Class.forName("javax.management.AttributeNotFoundException");
			CLS_MBeanException = Class.forName("javax.management.MBeanException");
			
			MBeanSC_invoke = CLS_MBeanServerConnection.getMethod("invoke",
					new Class[]{CLS_ObjectName, String.class, Object[].class, String[].class});
			
			MBeanSC_getAttribute = CLS_MBeanServerConnection.getMethod("getAttribute", 
					new Class[]{CLS_ObjectName, String.class});
			
			JMXCF_newJMXConnector = CLS_JMXConnectorFactory.getMethod("newJMXConnector",
					new Class[]{CLS_JMXServiceURL, Map.class});
			
			JMXC_connect = CLS_JMXConnector.getMethod("connect",
					new Class[]{});

			JMXC_close = CLS_JMXConnector.getMethod("close",
					new Class[]{});

			JMXC_getMBeanServerConnection = CLS_JMXConnector.getMethod("getMBeanServerConnection",
					new Class[]{});
			
			// Matches the JMXServiceURL(protocol, host, port, urlPath) constructor.
			JMXSURL_new = CLS_JMXServiceURL.getConstructor(new Class[]{String.class, String.class, int.class, String.class});

			ObjName_new = CLS_ObjectName.getConstructor(new Class[]{String.class});
		} catch(Exception e) {
			throw new IllegalStateException("Required RJMX classes not found.");
		}
	}
	
	public ControllerRJMX(String hostName, int port, String userName,
			String password) {
		m_hostName = hostName;
		m_userName = userName;
		m_password = password;
		// A port of 0 selects DEFAULT_PORT, so 0 becomes 7091; no connection is made here.
		m_port = port != 0 ? port : DEFAULT_PORT;
	}

	/**
	 * Returns an already connected JMXConnector that the caller must close. A credentials map is
	 * built when either value is non-null; otherwise a null environment is passed.
	 */
	private Object getServerConnection() throws Exception {

		Map<String, String[]> map=null;
		if (m_userName!=null || m_password!=null) {
			map = new HashMap<String, String[]>();
			String[] credentials = new String[] {m_userName, m_password};
			map.put(KEY_CREDENTIALS, credentials);
		}
		
		// newJMXConnector is static, so the reflective call has no target object.
		Object jmxc = JMXCF_newJMXConnector.invoke(null, new Object[]{createConnectionURL(m_hostName, m_port), map});
		
		JMXC_connect.invoke(jmxc, new Object[]{});
		
		return (jmxc);
	}

	private static Object createConnectionURL(String hostName, int port) throws Exception {
		return (JMXSURL_new.newInstance(new Object[]{"rmi", "", new Integer(0), "/jndi/rmi://" + hostName + ":" + port + "/jmxrmi"}));
	}
	
	private static Object createObjectName(String name) throws Exception {
		return (ObjName_new.newInstance(new Object[]{name}));
	}

	private static Object getMBeanServerConnection(Object jmxc) throws Exception {
		return(JMXC_getMBeanServerConnection.invoke(jmxc, new Object[]{}));
	}
	
	// Builds the parameters for a reflective MBean server call
	interface ParamConstructor {
		/**
		 * Called only after connectAndInvoke has chosen the names, so the anonymous
		 * implementations read current field values.
		 */
		public Object[] createParams();
	}
	
	/**
	 * Runs one reflective call on a new connection: connect, choose names from VmVersion, check
	 * the protocol version, then call method with the deferred parameters. The connector is closed
	 * on every path.
	 */
	private Object connectAndInvoke(Method method, final ParamConstructor pconstruct) throws MemLeakControllerException {

		Object jmxc = null;
		
		try {
			jmxc = getServerConnection();
	
			final Object mBeanServConn = getMBeanServerConnection(jmxc);

			// Check the version of the JVM to pick the matching MBean names
			final Method m = CLS_MBeanServerConnection.getMethod("getAttribute",
					new Class[]{CLS_ObjectName, String.class});
			
			String version = onlyInvoke(mBeanServConn, m, new Object[]{createObjectName("java.lang:type=Runtime"),"VmVersion"}).toString();

			// Compares the characters at indices 1 to 3 of the version string; a match selects the
			// first naming set and a fixed console object name.
			if ( version.substring(1,4).equals("26.") ) {
				this.ATTRIBUTE_PORT = "MLSPort";
				this.OPERATION_STOP = "shutDownMLS";
				this.OPERATION_START = "startMLS";
				this.ATTRIBUTE_VERSIONS = "MLSVersions";
				this.CONSOLE_MBEAN_OBJECT_NAME = createObjectName("com.lansatra:type=JRockitConsole");
			}
			else {
				this.ATTRIBUTE_PORT = "ServerPort";
				this.OPERATION_STOP = "shutDownServer";
				this.OPERATION_START = "startServer";
				this.ATTRIBUTE_VERSIONS = "ProtocolVersions";
				// Otherwise the console object name comes from probing two candidate MBean names,
				// creating the MBean when it is absent.
				this.CONSOLE_MBEAN_OBJECT_NAME = tryLoadingJRockitSpecificMBeans(mBeanServConn);
			}
			
			// The check runs before the requested operation, so an unsupported server fails with a
			// message listing its versions.
			checkRequiredProtocolVersion(mBeanServConn);

			return(method.invoke(mBeanServConn, pconstruct.createParams()));
		} catch(MemLeakControllerException mce) {
			throw mce;
		} catch (Exception e) {
			Throwable cause = e;
			int kind = MemLeakControllerException.KIND_GENERAL;
			
			// Unwrap the reflection wrapper
			if (cause instanceof InvocationTargetException) {
			    cause = cause.getCause();
			}
			
			// CommunicationException or AttributeNotFoundException give KIND_UNSUPPORTED_JVM. An
			// MBeanException is replaced by its cause, which gives KIND_LICENSE for
			// IllegalAccessException and KIND_CONNECTION for another Exception. All else stays
			// KIND_GENERAL.
			if (cause instanceof CommunicationException
					|| CLS_AttributeNotFoundException.isInstance(cause) ) {
				kind = MemLeakControllerException.KIND_UNSUPPORTED_JVM;
			} else if (CLS_MBeanException.isInstance(cause) ) {
				cause = cause.getCause();
				if ( cause instanceof IllegalAccessException ) {
					kind = MemLeakControllerException.KIND_LICENSE;
				} else if ( cause instanceof Exception ) {
					kind = MemLeakControllerException.KIND_CONNECTION;
				}
			}					
			throw new MemLeakControllerException(cause, kind);			
		} finally {
			// Close failures are only logged, so they never replace the exception already being
			// thrown.
			try {
				if (jmxc!=null) {
					JMXC_close.invoke(jmxc, new Object[]{});
				}
			} catch (Exception e) {
				// We-are not interested in any close problems, we should already have
				// thrown any interesting exception!
				MlpUtil.log(e);
			}
		}
		
	}

	private Object onlyInvoke(Object mBeanServConn, Method method, Object[] params) throws Exception {
		return(method.invoke(mBeanServConn, params));
		
	}

	/**
	 * Tries the first MBean name; any failure of the first probe moves on to the second. A failure
	 * there becomes KIND_UNSUPPORTED_JVM. Returns whichever object name succeeded.
	 */
	private Object tryLoadingJRockitSpecificMBeans(Object connection) throws MemLeakControllerException {
		Object objName ;
		try {
			objName = createObjectName("bea.jrockit.management:type=MemLeak");
			try {
				// Does the mbean exist?
				tryLoading(connection, objName, "bea.jrockit.management.JRockitConsole");
			} catch (Exception e) {
				objName = createObjectName("oracle.jrockit.management:type=MemLeak");
				tryLoading(connection, objName, "oracle.jrockit.management.JRockitConsole");
			} 
		}
		catch (Exception e) {
			throw new MemLeakControllerException(e, MemLeakControllerException.KIND_UNSUPPORTED_JVM, "Could not create the console MBean. You're probably running against a Sun JVM.");
		}
		return objName;
	}

	/**
	 * Probes with getMBeanInfo. If the cause is InstanceNotFoundException it calls createMBean
	 * with the given class name; any other exception is rethrown.
	 */
	private void tryLoading(Object connection, Object objName, String className) throws ClassNotFoundException, NoSuchMethodException, Exception {
		try {
			Method mbeanInfoMethod = CLS_MBeanServerConnection.getMethod("getMBeanInfo",
					new Class[]{objName.getClass()});
			onlyInvoke(connection, mbeanInfoMethod, new Object[]{objName});
		} catch (Exception e1) {
			// is it the instance not found exception that is interesting?
	        if (e1 instanceof InvocationTargetException && e1.getCause() != null && 
	            Class.forName("javax.management.InstanceNotFoundException").isAssignableFrom(e1.getCause().getClass()) ) {
				// Create the mlp mbean
				Method createMBeanMethod = CLS_MBeanServerConnection.getMethod("createMBean",
						new Class[]{String.class, objName.getClass()});
					
				onlyInvoke(connection, createMBeanMethod, 
						new Object[]{className, null});
	        }
	        else {
	        	throw e1;
	        }
		}
	}	
	/**
	 * @see com.lansatra.memleak.comm.Controller#startMLS()
	 */
	public int startMLS() throws MemLeakControllerException
	{
		// Passes 0 as the desired port to the server.
		return(startMLS(0));
	}
	
	/**
	 * @see com.lansatra.memleak.comm.Controller#startMLS(int)
	 */
	public int startMLS(final int port) throws MemLeakControllerException {

		// Invokes the start operation with arguments [2, port] and the signature {"int", "int"};
		// the server returns the port in use.
		Object actualPort = connectAndInvoke(MBeanSC_invoke,
			new ParamConstructor() {
				public Object[] createParams() {
					return new Object[]{CONSOLE_MBEAN_OBJECT_NAME, OPERATION_START, new Object[]{new Integer(SUPPORTED_PROTOCOL_VERSION), new Integer(port)}, START_SIGNATURE} ;
				}
			});

		// A null or non-Integer result is reported as an error rather than converted.
		if (actualPort instanceof Integer) {
			return (((Integer)actualPort).intValue());
		}

		throw new MemLeakControllerException("Start MLS returned a non integer value! (This shouldn't happen - please contact support.)");
	}
	
	/**
	 * @see com.lansatra.memleak.comm.Controller#shutDownMLS()
	 */
	public void shutDownMLS() throws MemLeakControllerException {

		connectAndInvoke(MBeanSC_invoke,
			new ParamConstructor() {
				public Object[] createParams() {
					// The stop operation takes no arguments, so the argument and signature arrays
					// are null.
					return new Object[]{CONSOLE_MBEAN_OBJECT_NAME, OPERATION_STOP, null, null} ;
				}
			});
	}
	
	/**
	 * @see com.lansatra.memleak.comm.Controller#getMLSPort()
	 */
	public int getMLSPort() throws MemLeakControllerException {

		// The port is read as an attribute, not an operation.
		Object mlsPort = connectAndInvoke(MBeanSC_getAttribute,
			new ParamConstructor() {
				public Object[] createParams() {
					return new Object[]{CONSOLE_MBEAN_OBJECT_NAME, ATTRIBUTE_PORT} ;
				}
			});

		if (mlsPort instanceof Integer) {
			return (((Integer)mlsPort).intValue());
		}

		throw new MemLeakControllerException("getMLSPort() returned a non integer value! (This shouldn't happen - please contact support.)");
	}

	/**
	 * Prints all avaliable versions to System.out
	 *
	 * @throws MemLeakControllerException
	 */
	public void printAvailableProtocolVersions() throws MemLeakControllerException {

		Object val =  connectAndInvoke(MBeanSC_getAttribute,
				new ParamConstructor() {
					public Object[] createParams() {
						return new Object[]{CONSOLE_MBEAN_OBJECT_NAME, ATTRIBUTE_VERSIONS} ;
					}
				});
		// If the attribute is not an int[], nothing at all is printed.
		if (val instanceof int[]) {
			System.out.print("Available versions: ");
			int[] versions = (int[])val;
			for (int version : versions) {
				System.out.print(version + " ");
			}
			System.out.println();
		}
	}
	
	/**
	 * Get all avaliable versions
	 * @return all avaliable versions
	 * @throws Exception
	 */
	private int[] getAvailableProtocolVersions(Object mBeanServConn) throws Exception {

		// Runs on the caller's open connection with the names already chosen, without
		// reconnecting; a non-int[] value yields an empty array, which makes the version check
		// fail.
		Object val = MBeanSC_getAttribute.invoke(mBeanServConn,
				new Object[]{
					CONSOLE_MBEAN_OBJECT_NAME, ATTRIBUTE_VERSIONS});
		if (val instanceof int[]) {
			return (int[])val;
		}
		
		return new int[0];
	}
	
	/**
	 * Sees to it that the required protocol version is avaliable.
	 *
	 * @param mBeanServConn
	 * @throws Exception
	 */
	private void checkRequiredProtocolVersion(Object mBeanServConn) throws Exception {
		
		// The loop stops at the first 2, so the list is only needed when 2 is missing. For
		// versions {1, 3} the message reads "1, 3". The exception is KIND_GENERAL.
		boolean found = false;

		int[] versions = getAvailableProtocolVersions(mBeanServConn);
		StringBuffer supportedVersions = new StringBuffer(); 
		
		for (int version : versions) {
			if (version == SUPPORTED_PROTOCOL_VERSION) {
				found = true;
				break;
			}

			if (supportedVersions.length()!=0) {
				supportedVersions.append(", ");
			}
			
			supportedVersions.append(version);
		}
		
		if (!found) {
			throw new MemLeakControllerException("Server does not support the protocol version required" +
				" by the client: " + SUPPORTED_PROTOCOL_VERSION + ".\n" +
				"Sever supports the following version(s): " + supportedVersions + ".\n" +
				"Make sure you are running a supported version of the JVM.");
		}
	}
}
