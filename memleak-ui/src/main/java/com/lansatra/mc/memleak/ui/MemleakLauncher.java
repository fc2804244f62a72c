package com.lansatra.mc.memleak.ui;

import com.lansatra.memleak.IMemLeak;
import com.lansatra.memleak.MemLeakFactory;
import com.lansatra.memleak.application.MemleakAppContext;
import com.lansatra.memleak.comm.Controller;
import com.lansatra.memleak.comm.RemoteMLSController;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.eclipse.osgi.util.NLS;

/**
 * Starts the tool, doing the part of the management console that hosted it: connects to the
 * memleak server of a JVM and shows the tool's window. Closing the window closes the connection.
 */
public class MemleakLauncher {

	public static void main(String[] args) throws IOException {
		if (args.length < 2 || args.length > 5) {
			System.out.println("Usage: " + MemleakLauncher.class.getName()
					+ " <host> <port> [protocol [user [password]]]");
			System.out.println("protocol: RJMX, RMP or MLS (memleak server already running on <port>);"
					+ " default: RJMX, give the program's JMX port");
			System.exit(2);
		}
		final String host = args[0];
		final int port = Integer.parseInt(args[1]);
		final IMemLeak memLeak = connect(host, port, args.length > 2 ? args[2] : null,
				args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : null);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The program ends with its window (the client library keeps a thread of its own).
				show(memLeak, host, port).addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosed(WindowEvent e) {
						System.exit(0);
					}
				});
			}
		});
	}

	/**
	 * Connects as RemoteMLSController.connectTo does, through the controller of the protocol
	 * (null: the first available, RJMX): it starts the memleak server, then connects to its port.
	 */
	public static IMemLeak connect(String host, int port, String protocol, String user,
			String password) throws IOException {
		Controller controller = RemoteMLSController.getController(protocol, host, port, user, password);
		return MemLeakFactory.createMemLeak(host, controller.startMLS(0));
	}

	/**
	 * Builds the tool's window for the connection and shows it.
	 */
	public static JFrame show(IMemLeak memLeak, String host, int port) {
		final MemleakAppContext context = new MemleakAppContext(memLeak);
		JFrame frame = new JFrame(NLS.bind(Messages.App_TITLE, host, String.valueOf(port)));
		frame.setJMenuBar(context.getMemleakApp().getMenuBar());
		frame.setContentPane(context.getMemleakApp());
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				context.getUtil().destroy();
			}
		});
		frame.setSize(900, 600);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		return frame;
	}
}
