/*
 * Stand-in for the console MBean of a JVM with built-in memleak support (such a JVM can't be had
 * here). comm.ControllerRJMX reaches it through the JDK's JMX RMI connector as
 * bea.jrockit.management:type=MemLeak, and creates it by this class name when it is not registered
 * (the class ships in the agent jar, which is on the system class path). It starts and stops the
 * stand-in memleak server of the agent.
 */
package bea.jrockit.management;

import com.lansatra.memleak.agent.MemleakServer;

import java.io.IOException;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class JRockitConsole implements JRockitConsoleMBean, MBeanRegistration {

	public static final String OBJECT_NAME = "bea.jrockit.management:type=MemLeak";

	public int startServer(int protocolVersion, int port) throws IOException {
		return MemleakServer.start(port, protocolVersion);
	}

	public void shutDownServer() {
		MemleakServer.stop();
	}

	public int getServerPort() {
		return MemleakServer.getPort();
	}

	public int[] getProtocolVersions() {
		return MemleakServer.getVersions();
	}

	/** ControllerRJMX creates the MBean without a name: it names itself. */
	public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
		return name != null ? name : new ObjectName(OBJECT_NAME);
	}

	public void postRegister(Boolean registrationDone) {
	}

	public void preDeregister() {
	}

	public void postDeregister() {
	}
}
