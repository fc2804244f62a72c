package com.lansatra.memleak.application;

import com.lansatra.mc.memleak.ui.MemleakPlugin;
import com.lansatra.mc.memleak.ui.Messages;
import com.lansatra.memleak.IArraySizeInfo;
import com.lansatra.memleak.IMemLeak;
import com.lansatra.memleak.ITypeInfo;
import com.lansatra.memleak.event.SessionEventManager;
import com.lansatra.memleak.graph.container.InstanceGraphContainer;
import com.lansatra.memleak.graph.container.TypeGraphContainer;
import com.lansatra.memleak.model_impl.MemleakModel;
import com.lansatra.memleak.model_impl.MemleakUtil;
import com.lansatra.memleak.views.AllocationTracesView;
import com.lansatra.memleak.views.LargestArraysView;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * What the screens of one tool window share: the connection, the session events, the window
 * content, error reporting, and the opening of screens for a type or an instance.
 */
public class MemleakAppContext {
	private final SessionEventManager m_sessionEventManager = new SessionEventManager();

	private final MemleakUtil m_util;

	private final MemleakApp m_app;

	private AllocationTracesView m_allocationTracesView;

	private LargestArraysView m_largestArraysView;

	/**
	 * Builds the window content for the connection.
	 */
	public MemleakAppContext(IMemLeak memLeak) {
		m_util = new MemleakUtil(this, memLeak);
		m_app = new MemleakApp(this);
	}

	public MemleakUtil getUtil() {
		return m_util;
	}

	/**
	 * The connection of the tool window that holds the component, or null when it is in none.
	 */
	public static MemleakUtil getUtil(Component component) {
		MemleakApp app = component instanceof MemleakApp ? (MemleakApp) component
				: (MemleakApp) SwingUtilities.getAncestorOfClass(MemleakApp.class, component);
		return app != null ? app.getContext().getUtil() : null;
	}

	public SessionEventManager getSessionEventManager() {
		return m_sessionEventManager;
	}

	public MemleakApp getMemleakApp() {
		return m_app;
	}

	/**
	 * Logs the exception and shows it to the user (without waiting for the user to close it).
	 */
	public void handleException(Throwable e) {
		MemleakPlugin.getLogger().log(Level.SEVERE, e.toString(), e);
		String text = e.getMessage() != null ? e.getMessage() : e.toString();
		if (e.getCause() != null && e.getCause() != e) {
			text = text + "\n" + e.getCause();
		}
		showMessage(text, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Shows a message in a dialog over the window; without a display, or once the window is
	 * closed, it is only logged.
	 */
	void showMessage(final String text, final int messageType) {
		if (GraphicsEnvironment.isHeadless() || !m_app.isDisplayable()) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane pane = new JOptionPane(text, messageType);
				JDialog dialog = pane.createDialog(m_app, Messages.App_ERROR_TITLE);
				dialog.setModal(false);
				dialog.setVisible(true);
			}
		});
	}

	/**
	 * Opens the type graph on the type: the types referring to it.
	 */
	public void showReferringTypesFor(MemleakModel model, ITypeInfo typeInfo) {
		TypeGraphContainer graph = m_app.getTypesGraph();
		m_app.showScreen(Messages.TypeGraph_TITLE, graph);
		graph.showReferringTypesFor(typeInfo);
	}

	/**
	 * Opens the instance graph on the object: the objects referring to it.
	 */
	public void showReferringInstancesFor(String className, int objectId) {
		InstanceGraphContainer graph = m_app.getInstancesGraph();
		m_app.showScreen(Messages.InstanceGraph_TITLE, graph);
		graph.showReferringInstancesFor(className, objectId);
	}

	/**
	 * Shows the allocation stack traces of the type as the program allocates it.
	 */
	public void showAllocationStackTraceFor(MemleakModel model, String typeName) {
		if (m_allocationTracesView == null) {
			m_allocationTracesView = new AllocationTracesView(this);
		}
		m_app.showScreen(Messages.AllocTraces_TITLE, m_allocationTracesView);
		m_allocationTracesView.showTracesFor(typeName);
	}

	/**
	 * Shows the largest arrays of the type with their sizes and lengths.
	 */
	public void showLargestArraysFor(String typeName, IArraySizeInfo[] sizes) {
		if (m_largestArraysView == null) {
			m_largestArraysView = new LargestArraysView(this);
		}
		m_largestArraysView.showArrays(typeName, sizes);
		m_app.showScreen(Messages.LargestArrays_TITLE, m_largestArraysView);
	}
}
