/*
 * Tests the ways to control the memleak server inside a target JVM: the command-line main and a
 * controller over JMX, a controller over RMP, and a pass-through controller for a server that is
 * already listening. Each test starts its own target and gets its ports by free-port probing or
 * from the target's output. A started server is proven by opening a client connection to it and
 * destroying that connection. Output of main is captured by swapping System.out around the call.
 */
package com.lansatra.memleak.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lansatra.common.rmp.JRockitConnectionException;
import com.lansatra.memleak.IMemLeak;
import com.lansatra.memleak.ITypeHeapInfo;
import com.lansatra.memleak.MemLeakFactory;
import com.lansatra.memleak.testapp.LeakyApp;
import com.lansatra.memleak.testapp.TargetJvm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;

import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

/**
 * The controllers and the RemoteMLSController program against a program started with the agent:
 * over JMX (the agent's console MBean), RMP (the agent's RMP listener) and MLS (server already
 * running).
 */
public class RemoteMLSControllerTest {

	private static final String HOST = "localhost";

	@Test(timeout = 60000)
	public void mainStartsReportsAndStopsTheServerOverJmx() throws Exception {
		// freePort binds a port and releases it, and the target then takes that port for JMX.
		int jmxPort = freePort();
		try (TargetJvm target = jmxTarget(jmxPort, true)) {
			String port = String.valueOf(jmxPort);
			// The arguments to main are the command, host and JMX port, and its printed output is
			// captured as a string.
			assertEquals("Available versions: 2 3", mainOutput("versions", HOST, port).trim());
			assertTrue(mainOutput("port", HOST, port).contains("MLS not started."));
			String started = mainOutput("start", HOST, port);
			// The (?s) flag lets dot match newlines, so other output may come first; the second
			// pattern pulls out the digits, e.g. "MLS started on port 40123." gives "40123".
			assertTrue(started, started.matches("(?s).*MLS started on port \\d+\\.\\s*"));
			String mlsPort = started.replaceAll("(?s).*MLS started on port (\\d+)\\..*", "$1");
			// Connecting and then destroying proves that the reported port answers.
			MemLeakFactory.createMemLeak(HOST, Integer.parseInt(mlsPort)).destroy();
			assertTrue(mainOutput("port", HOST, port).contains("MLS port is " + mlsPort + "."));
			assertTrue(mainOutput("stop", HOST, port).contains("Shut down command sent."));
			assertTrue(mainOutput("port", HOST, port).contains("MLS not started."));
		}
	}

	@Test(timeout = 60000)
	public void rmpControllerStartsReportsAndStopsTheServer() throws Exception {
		try (TargetJvm target = new TargetJvm("rmp=0")) {
			// With rmp=0 the target prints the port of its RMP listener after this prefix, and
			// awaitLine returns the rest of that line.
			int rmpPort = Integer.parseInt(target.awaitLine("memleak RMP listening on port "));
			Controller controller = RemoteMLSController.getController("RMP", HOST, rmpPort, null, null);
			assertTrue(controller instanceof ControllerRMP);
			assertEquals("Available versions: 2 3", versionsOutput(controller));
			// A port of 0 means that no server is running.
			assertEquals(0, controller.getMLSPort());
			// A server-side failure comes back as "class <exception>:<message>".
			try (ServerSocket busy = new ServerSocket(0)) {
				// The port is held by the open ServerSocket, so the start must fail and be
				// reported as KIND_CONNECTION.
				controller.startMLS(busy.getLocalPort());
				fail("started on a busy port");
			} catch (MemLeakControllerException e) {
				assertEquals(MemLeakControllerException.KIND_CONNECTION, e.getKind());
			}
			// With port 0 the returned value is the port actually in use, and getMLSPort must
			// report the same number.
			int mlsPort = controller.startMLS(0);
			MemLeakFactory.createMemLeak(HOST, mlsPort).destroy();
			assertEquals(mlsPort, controller.getMLSPort());
			controller.shutDownMLS();
			assertEquals(0, controller.getMLSPort());
		}
	}

	@Test(timeout = 60000)
	public void mlsControllerUsesTheRunningServer() throws Exception {
		try (TargetJvm target = new TargetJvm("port=0")) {
			Controller controller = RemoteMLSController.getController("MLS", HOST, target.getPort(), null, null);
			// The "MLS" controller reports 0 until startMLS, which returns the target's existing
			// server port; after shutDownMLS it reports 0 again.
			assertTrue(controller instanceof ControllerDummy);
			assertEquals(0, controller.getMLSPort());
			assertEquals(target.getPort(), controller.startMLS());
			MemLeakFactory.createMemLeak(HOST, controller.getMLSPort()).destroy();
			controller.shutDownMLS();
			assertEquals(0, controller.getMLSPort());
		}
	}

	@Test(timeout = 60000)
	public void connectToGivesTheProgramsHistogram() throws Exception {
		int jmxPort = freePort();
		try (TargetJvm target = jmxTarget(jmxPort, true)) {
			IMemLeak memLeak = RemoteMLSController.connectTo(HOST, jmxPort, null, null, 0);
			try {
				long leaks = 0;
				for (ITypeHeapInfo<?> info : memLeak.getHeapHistogram().getGroupedTypeHeapInfos()) {
					// Class.getName gives the dotted binary name, so dots are replaced by slashes
					// to match the server's form, e.g.
					// "com/lansatra/memleak/testapp/LeakyApp$Leak".
					if (info.getType().getName().equals(LeakyApp.Leak.class.getName().replace('.', '/'))) {
						leaks = info.getNumberOfInstances();
					}
				}
				assertTrue(leaks > 0);
			} finally {
				memLeak.destroy();
			}
		}
	}

	@Test(timeout = 60000)
	public void unsupportedJvmWhenTheConsoleMBeanIsAbsent() throws Exception {
		int jmxPort = freePort();
		try (TargetJvm target = jmxTarget(jmxPort, false)) {
			// Without the agent the console MBean is missing, so startMLS must fail with
			// KIND_UNSUPPORTED_JVM.
			RemoteMLSController.getController(null, HOST, jmxPort, null, null).startMLS();
			fail("started without the console MBean");
		} catch (MemLeakControllerException e) {
			assertEquals(MemLeakControllerException.KIND_UNSUPPORTED_JVM, e.getKind());
		}
	}

	@Test(timeout = 60000)
	public void refusedConnectionIsReported() throws Exception {
		int port = freePort();
		try {
			// Nothing listens on the released port, so the first request fails with KIND_GENERAL,
			// whose cause is the RMP layer's connection exception.
			RemoteMLSController.getController("RMP", HOST, port, null, null).getMLSPort();
			fail("connected to a closed port");
		} catch (MemLeakControllerException e) {
			assertEquals(MemLeakControllerException.KIND_GENERAL, e.getKind());
			assertTrue(e.getCause() instanceof JRockitConnectionException);
		}
	}

	/** The program with the JDK's JMX connector on the port, once the connector answers. */
	private static TargetJvm jmxTarget(int jmxPort, boolean withAgent) throws Exception {
		// Passes an empty option string when withAgent is set and null otherwise, and turns on
		// remote JMX on jmxPort without authentication or SSL.
		TargetJvm target = new TargetJvm(withAgent ? "" : null, "-Dcom.sun.management.jmxremote.port=" + jmxPort,
				"-Dcom.sun.management.jmxremote.authenticate=false", "-Dcom.sun.management.jmxremote.ssl=false");
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + HOST + ":" + jmxPort + "/jmxrmi");
		// Retries every 100 ms for up to 301 attempts, about 30 seconds; on the last failure the
		// target is closed so the child JVM does not outlive the test, and the IOException is
		// rethrown.
		for (int tries = 0;; tries++) {
			try {
				JMXConnectorFactory.connect(url).close();
				return target;
			} catch (IOException e) {
				if (tries == 300) {
					target.close();
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	private static int freePort() throws IOException {
		// Binding to port 0 lets the operating system choose, and the socket is closed on return
		// so the caller can use the port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private interface Action {
		void run() throws Exception;
	}

	/**
	 * Swaps System.out for an autoflushing buffer while the action runs and restores it in
	 * finally, even when the action throws; the bytes are decoded with the default charset.
	 */
	private static String stdout(Action action) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			action.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString();
	}

	private static String mainOutput(String... args) throws Exception {
		return stdout(() -> RemoteMLSController.main(args));
	}

	private static String versionsOutput(Controller controller) throws Exception {
		return stdout(controller::printAvailableProtocolVersions).trim();
	}
}
