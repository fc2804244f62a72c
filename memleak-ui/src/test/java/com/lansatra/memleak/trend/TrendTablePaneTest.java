/*
 * Drives the trend table pane by its named commands through a tool fixture, against two target
 * JVMs started once for the whole class. One target's histogram push interval outlasts any test,
 * and the other pushes every 300 ms. Most tests use the per-test fixture on the quiet target,
 * created before each test and closed after it. Tests that need pushes, or a connection they can
 * break, open their own fixture in try-with-resources. Swing state is mostly touched inside edt
 * calls. Asynchronous results are awaited with waitFor, except where a test must show that nothing
 * arrives for a while.
 */
package com.lansatra.memleak.trend;

import static com.lansatra.memleak.trend.ToolFixture.LEAK;
import static com.lansatra.memleak.trend.ToolFixture.edt;
import static com.lansatra.memleak.trend.ToolFixture.find;
import static com.lansatra.memleak.trend.ToolFixture.setPref;
import static com.lansatra.memleak.trend.ToolFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lansatra.mc.memleak.ui.MemleakLauncher;
import com.lansatra.memleak.IMemLeak;
import com.lansatra.memleak.testapp.TargetJvm;

import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.table.JTableHeader;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The trend table's jobs, through the commands of the tool as it is built, against LeakyApp run
 * with the stand-in agent. {@link #popupOverSelectedRow} needs a display (skipped headless).
 */
public class TrendTablePaneTest {
	/** Pushes no histogram during a test. */
	private static TargetJvm quiet;
	/** Pushes a histogram every 300 ms. */
	private static TargetJvm pushing;

	private ToolFixture tool;

	@BeforeClass
	public static void startTargets() throws Exception {
		// Both targets take any free port (port=0). 600000 ms is ten minutes between pushes,
		// longer than any test here, while 300 ms gives several pushed histograms per second.
		quiet = new TargetJvm("port=0,trend=600000");
		pushing = new TargetJvm("port=0,trend=300");
	}

	@AfterClass
	public static void stopTargets() {
		// The targets are shared by all tests, so they are closed once, after the last test.
		quiet.close();
		pushing.close();
	}

	@Before
	public void connect() throws Exception {
		// A new fixture for each test keeps command state such as started or paused from carrying
		// over between tests; it always connects to the quiet target.
		tool = new ToolFixture(quiet);
	}

	@After
	public void disconnect() throws Exception {
		tool.close();
	}

	/** Counts the table's updates. */
	private AtomicInteger countUpdates(ToolFixture t) throws Exception {
		// The listener counts every table model event from the moment it is added, so the count
		// starts at zero at the call. The counter is read later from the test thread, hence the
		// atomic type.
		AtomicInteger updates = new AtomicInteger();
		edt(() -> {
			t.model().addTableModelListener(e -> updates.incrementAndGet());
			return null;
		});
		return updates;
	}

	@Test
	public void startFillsTableWithPushedHistograms() throws Exception {
		// Uses its own fixture on the pushing target, because the shared one sees no pushes;
		// try-with-resources closes it even when an assertion fails.
		try (ToolFixture t = new ToolFixture(pushing)) {
			t.run("start-command");
			// One start command must set all three: the pane's flag, the server-side trend flag
			// and the poll timer.
			assertTrue(t.pane.isTrendAnalysisStarted());
			assertTrue(t.memLeak.isTrendAnalysisEnabled());
			assertTrue(t.pane.isPollTimerRunning());
			waitFor(() -> t.row(LEAK) >= 0);
			// LeakyApp leaks a Leak every tick: later pushed histograms show more of them.
			int first = edt(() -> t.model().getTypeInfoAt(t.row(LEAK)).getNumberOfInstances());
			// first is captured once, so the wait passes only when a later histogram reports more
			// Leak instances than the first one did.
			waitFor(() -> edt(() -> t.model().getTypeInfoAt(t.row(LEAK)).getNumberOfInstances()) > first);
		}
	}

	@Test
	public void pauseDropsHistogramsUntilResumed() throws Exception {
		try (ToolFixture t = new ToolFixture(pushing)) {
			t.run("start-command");
			waitFor(() -> t.row(LEAK) >= 0);
			t.run("pause-command");
			assertFalse(t.enabled("pause-command"));
			assertTrue(t.enabled("start-command"));
			// Lets a histogram that was already on its way when pausing land before counting
			// starts, so it is not taken for an update after the pause.
			Thread.sleep(300);
			AtomicInteger updates = countUpdates(t);
			// 1500 ms spans five 300 ms push intervals, so a paused pane that still applied pushes
			// would have counted some.
			Thread.sleep(1500);
			assertEquals(0, updates.get());
			t.run("start-command");
			assertTrue(t.enabled("pause-command"));
			// Resuming is done with start-command itself; updates must come back after it.
			waitFor(() -> updates.get() > 0);
		}
	}

	@Test
	public void stopDisablesAnalysis() throws Exception {
		// Runs on the quiet target, because stopping needs no pushes, only the state the start
		// command set.
		tool.run("start-command");
		tool.run("stop-command");
		assertFalse(tool.memLeak.isTrendAnalysisEnabled());
		assertFalse(tool.pane.isTrendAnalysisStarted());
		assertFalse(tool.pane.isPollTimerRunning());
		assertTrue(tool.enabled("start-command"));
		assertFalse(tool.enabled("stop-command"));
	}

	@Test
	public void reloadFetchesHistogram() throws Exception {
		assertEquals(0, tool.table.getRowCount());
		tool.run("reload-command");
		// The quiet target pushes nothing during the test, so rows can only come from the reload
		// request.
		waitFor(() -> edt(() -> tool.table.getRowCount()) > 0);
	}

	@Test
	public void filterShowsMatchingTypes() throws Exception {
		tool.reloadAndSelect(LEAK);
		int all = tool.table.getRowCount();
		JTextField filter = find(tool.pane, JTextField.class);
		edt(() -> {
			// The case differs on purpose from the type names it must match ("testapp/LeakyApp"),
			// so matching has to ignore case.
			filter.setText("TESTAPP/leakyapp");
			return null;
		});
		int shown = tool.table.getRowCount();
		// shown < all proves that the filter hid some rows, and shown > 0 proves that it kept the
		// LeakyApp types.
		assertTrue(shown > 0 && shown < all);
		for (int r = 0; r < shown; r++) {
			assertTrue(tool.model().getTypeInfoAt(r).getTypeName().contains("testapp/LeakyApp"));
		}
	}

	@Test
	public void clickedColumnSortsRows() throws Exception {
		tool.reloadAndSelect(LEAK);
		JTableHeader header = tool.table.getTableHeader();
		// A click on the header over the first column (Type Name).
		MouseEvent click = new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 5, 5, 1, false,
				MouseEvent.BUTTON1);
		// The header's listeners are called directly instead of posting the event, so the sort
		// handling runs at once inside the edt call, and the test works without a display.
		Runnable clickName = () -> {
			for (MouseListener listener : header.getMouseListeners()) {
				listener.mouseClicked(click);
			}
		};
		edt(() -> {
			clickName.run();
			return null;
		});
		// A second click on the same column must flip the order from ascending (1) to descending
		// (-1).
		assertSorted(1);
		edt(() -> {
			clickName.run();
			return null;
		});
		assertSorted(-1);
	}

	/**
	 * order multiplies each compareTo result. With 1, every neighbouring pair needs a <= b; with
	 * -1 it needs a >= b. For "Alpha" then "Beta", compareTo is negative: that passes for 1 and
	 * fails for -1. Equal neighbours pass either way.
	 */
	private void assertSorted(int order) throws Exception {
		edt(() -> {
			for (int r = 1; r < tool.table.getRowCount(); r++) {
				String a = tool.model().getTypeInfoAt(r - 1).getTypeName();
				String b = tool.model().getTypeInfoAt(r).getTypeName();
				assertTrue(a + " / " + b, a.compareTo(b) * order <= 0);
			}
			return null;
		});
	}

	@Test
	public void cutoffPreferenceIsShownAndSent() throws Exception {
		// Below the table: the filter panel, then the cutoff label.
		JLabel cutoff = (JLabel) ((java.awt.Container) ((java.awt.Container) tool.pane.getComponent(0))
				.getComponent(1)).getComponent(1);
		assertTrue(cutoff.getText(), cutoff.getText().contains("0.1%"));
		// The preference is a fraction: 0.05 shows as 5.0% on the label and reaches the server
		// unchanged as 0.05, as the next two asserts check.
		setPref("TrendHeapUsageCutoff", 0.05);
		assertTrue(cutoff.getText(), cutoff.getText().contains("5.0%"));
		assertEquals(0.05, tool.memLeak.getHistogramCutoff(), 0.0);
		tool.run("reload-command");
		waitFor(() -> tool.table.getRowCount() > 0);
		for (int r = 0; r < tool.table.getRowCount(); r++) {
			// Column 3 holds the heap share in percent, so with a 0.05 cutoff every row must be at
			// least 5.0; a row at 4.9 would mean the cutoff had no effect.
			assertTrue(((Double) tool.model().getValueAt(r, 3)) >= 5.0);
		}
	}

	@Test
	public void refreshIntervalPreferenceSetsPolling() throws Exception {
		tool.run("start-command");
		// The table is filled before counting begins, so this first load is not counted.
		waitFor(() -> edt(() -> tool.table.getRowCount()) > 0);
		AtomicInteger updates = countUpdates(tool);
		Thread.sleep(1500);
		// The default interval is 10 s, and this server pushes nothing.
		assertEquals(0, updates.get());
		// At a 1 s interval, 3500 ms leaves room for three polls; asserting at least 2 allows the
		// first one to land late.
		setPref("TrendRefreshInterval", 1);
		Thread.sleep(3500);
		assertTrue("polls: " + updates.get(), updates.get() >= 2);
	}

	@Test
	public void commandsFollowConnectionAndSelection() throws Exception {
		// Right after connecting, start and reload need only the connection, pause and stop need a
		// started analysis, and the type commands need a selected row.
		assertTrue(tool.enabled("start-command"));
		assertTrue(tool.enabled("reload-command"));
		assertFalse(tool.enabled("pause-command"));
		assertFalse(tool.enabled("stop-command"));
		assertFalse(tool.enabled("show-type-graph-command"));
		tool.reloadAndSelect(LEAK);
		assertTrue(tool.enabled("show-type-graph-command"));
		assertTrue(tool.enabled("show-allocation-stack-trace-command"));
		assertTrue(tool.enabled("open-type-source"));
		assertFalse(tool.enabled("largest-arrays-command"));
		// [J is the descriptor of long[]: largest-arrays applies only to array types, and
		// open-type-source only to types that are not arrays.
		tool.reloadAndSelect("[J");
		assertTrue(tool.enabled("largest-arrays-command"));
		assertFalse(tool.enabled("open-type-source"));
	}

	@Test
	public void lostConnectionStopsAnalysis() throws Exception {
		// Gets its own target because this test kills it, while the shared targets must outlive
		// every test.
		TargetJvm target = new TargetJvm("port=0,trend=300");
		try (ToolFixture t = new ToolFixture(target)) {
			t.run("start-command");
			assertTrue(t.pane.isTrendAnalysisStarted());
			// Closing the target mid-analysis must be noticed by the pane itself, with no command
			// run.
			target.close();
			waitFor(() -> !t.pane.isTrendAnalysisStarted());
			assertFalse(t.pane.isPollTimerRunning());
			assertFalse(t.enabled("start-command"));
			assertFalse(t.enabled("reload-command"));
		} finally {
			// On the normal path the target is closed twice; the close inside the try is the one
			// under test.
			target.close();
		}
	}

	@Test
	public void popupOverSelectedRow() throws Exception {
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		// Connects through the launcher rather than the fixture, to the quiet target, so that the
		// full window with its menu bar can be checked.
		IMemLeak memLeak = MemleakLauncher.connect("localhost", quiet.getPort(), "MLS", null, null);
		// The window as the start class shows it; closing it closes its connection.
		JFrame frame = edt(() -> MemleakLauncher.show(memLeak, "localhost", quiet.getPort()));
		try {
			JTable table = find(frame.getContentPane(), JTable.class);
			edt(() -> {
				frame.getJMenuBar().getMenu(0).getItem(3).doClick(); // Trend > Refresh
				return null;
			});
			// The quiet target pushes nothing, so the rows come from the Refresh menu item.
			waitFor(() -> edt(() -> table.getRowCount() > 0));
			JPopupMenu popup = edt(() -> {
				table.setRowSelectionInterval(0, 0);
				// A right-button press at (5,5), with popupTrigger set to true, lands inside row
				// 0, which was selected just before.
				table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0,
						InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
				// After the press, the first element of the menu selection path is the popup that
				// opened.
				return (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
			});
			assertTrue(popup.isVisible());
			JMenuItem first = (JMenuItem) popup.getComponent(0);
			assertEquals("Show Referring Types...", first.getText());
			// The item is enabled because a row is selected when the popup opens.
			assertTrue(first.isEnabled());
			edt(() -> {
				popup.setVisible(false);
				return null;
			});
		} finally {
			edt(() -> {
				frame.dispose();
				return null;
			});
		}
		// The disconnect may complete after dispose returns, so it is awaited outside the finally
		// block.
		waitFor(() -> !memLeak.isConnected());
	}
}
