/*
 * Builds the tool's main window around a connection made the way the launcher makes it, and gives
 * trend tests helpers that do their Swing work on the event dispatch thread through edt. The
 * constructor connects, creates the window through a new context, calls addNotify on it, and finds
 * the trend table inside the trend pane. close undoes addNotify, destroys the connection and
 * resets the two trend preferences. Tests run actions by id, read the table model, and poll with
 * waitFor until the target's data appears.
 */
package com.lansatra.memleak.trend;

import static org.junit.Assert.assertTrue;

import com.lansatra.mc.memleak.ui.MemleakLauncher;
import com.lansatra.mc.memleak.ui.MemleakPlugin;
import com.lansatra.memleak.IMemLeak;
import com.lansatra.memleak.application.MemleakApp;
import com.lansatra.memleak.application.MemleakAppContext;
import com.lansatra.memleak.model_impl.TrendAnalysisTableModel;
import com.lansatra.memleak.testapp.TargetJvm;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * The tool as the start class builds it, connected (protocol MLS) to LeakyApp run with the
 * stand-in agent; its window content is made displayable as showing the window does.
 */
public class ToolFixture implements AutoCloseable {
	static final String LEAK = "com/lansatra/memleak/testapp/LeakyApp$Leak";

	final IMemLeak memLeak;
	final MemleakApp app;
	final TrendTablePane pane;
	final JTable table;

	ToolFixture(TargetJvm target) throws Exception {
		memLeak = MemleakLauncher.connect("localhost", target.getPort(), "MLS", null, null);
		app = edt(() -> {
			MemleakApp a = new MemleakAppContext(memLeak).getMemleakApp();
			a.addNotify();
			return a;
		});
		pane = app.getTrendTablePane();
		// The first JTable found depth-first under the pane.
		table = find(pane, JTable.class);
	}

	TrendAnalysisTableModel model() {
		return (TrendAnalysisTableModel) table.getModel();
	}

	void run(String actionId) throws Exception {
		edt(() -> {
			// Fires the action with the pane as event source and the id as command, on the event
			// thread.
			app.getActionManager().getAction(actionId).actionPerformed(new ActionEvent(pane, 0, actionId));
			return null;
		});
	}

	boolean enabled(String actionId) throws Exception {
		return edt(() -> app.getActionManager().isEnabled(actionId));
	}

	/** The row of the type, or -1. */
	int row(String typeName) throws Exception {
		return edt(() -> {
			// Compares type names exactly and returns the first matching row in the model's order.
			for (int r = 0; r < model().getRowCount(); r++) {
				if (model().getTypeInfoAt(r).getTypeName().equals(typeName)) {
					return r;
				}
			}
			return -1;
		});
	}

	void reloadAndSelect(String typeName) throws Exception {
		// A type the program has just begun to fill may be below the cutoff at first.
		waitFor(() -> {
			// Each try reloads, waits 200 ms, then looks for the row; waitFor fails the test after
			// 30 seconds.
			run("reload-command");
			Thread.sleep(200);
			return row(typeName) >= 0;
		});
		edt(() -> {
			// Looks the row up again, since a reload can reorder the table.
			int r = row(typeName);
			table.setRowSelectionInterval(r, r);
			return null;
		});
	}

	static void setPref(String key, Object value) throws Exception {
		edt(() -> {
			// Double values go to the double setter; any other value is cast to Integer, so
			// another type throws ClassCastException.
			if (value instanceof Double) {
				MemleakPlugin.getPrefs().setValue(key, (Double) value);
			} else {
				MemleakPlugin.getPrefs().setValue(key, (Integer) value);
			}
			return null;
		});
	}

	@Override
	public void close() throws Exception {
		edt(() -> {
			app.removeNotify();
			return null;
		});
		// The connection is destroyed only after the window is released on the event thread.
		memLeak.destroy();
		MemleakPlugin.getPrefs().setToDefault("TrendHeapUsageCutoff");
		MemleakPlugin.getPrefs().setToDefault("TrendRefreshInterval");
	}

	static <T> T edt(Callable<T> task) throws Exception {
		// On the event thread the task runs inline, since invokeAndWait throws when called from
		// that thread.
		if (SwingUtilities.isEventDispatchThread()) {
			return task.call();
		}
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		// Any exception from the task is kept and rethrown here on the calling thread as it is,
		// instead of the wrapped form invokeAndWait gives.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	/**
	 * Checks the condition first, then fails the test once 30 seconds have passed, sleeping 100 ms
	 * between checks.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/**
	 * Depth-first search, the component itself first, then each child in order; returns null when
	 * nothing matches.
	 */
	public static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
