/*
 * Selects a type in the trend table of a fixture on one target JVM started with small fixed TLABs,
 * runs a type command and checks its result. The results checked are allocation stack traces that
 * name LeakyApp.churn, the largest long[] arrays with their lengths and sizes, and the request to
 * open a type's source, printed on standard output. Each test connects a new fixture and closes it
 * afterwards.
 */
package com.lansatra.memleak.trend;

import static com.lansatra.memleak.trend.ToolFixture.LEAK;
import static com.lansatra.memleak.trend.ToolFixture.edt;
import static com.lansatra.memleak.trend.ToolFixture.find;
import static com.lansatra.memleak.trend.ToolFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lansatra.memleak.testapp.TargetJvm;
import com.lansatra.memleak.views.AllocationTracesView;
import com.lansatra.memleak.views.LargestArraysView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JTable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The trend table's commands for a selected type: allocation traces, largest arrays, open source.
 */
public class TypeCommandsTest {
	private static TargetJvm target;

	private ToolFixture tool;

	@BeforeClass
	public static void startTarget() throws Exception {
		// Small fixed TLABs: allocation samples come at TLAB refills, so small objects get sampled often.
		target = new TargetJvm("port=0,trend=600000", "-XX:-ResizeTLAB", "-XX:TLABSize=8k");
	}

	@AfterClass
	public static void stopTarget() {
		target.close();
	}

	@Before
	public void connect() throws Exception {
		tool = new ToolFixture(target);
	}

	@After
	public void disconnect() throws Exception {
		tool.close();
	}

	@Test
	public void allocationTracesShowWhereTypeIsAllocated() throws Exception {
		// char[]: LeakyApp churns them, and the JDK itself seldom allocates them.
		tool.reloadAndSelect("[C");
		// The command must switch allocation tracing on at the server, as checked below, and open
		// the traces view that is then found in the app.
		tool.run("show-allocation-stack-trace-command");
		AllocationTracesView view = find(tool.app, AllocationTracesView.class);
		assertTrue(tool.memLeak.isAllocTracesEnabled());
		waitFor(() -> edt(() -> view.getTracesText()).contains("testapp/LeakyApp.churn (line "));
		edt(() -> {
			// Stopping from the view must switch tracing off at the server as well.
			view.stopTracing();
			return null;
		});
		assertFalse(tool.memLeak.isAllocTracesEnabled());
	}

	@Test
	public void largestArraysListsSizesAndLengths() throws Exception {
		// LeakyApp.LONGS: the largest long[] (4096 elements).
		tool.reloadAndSelect("[J");
		tool.run("largest-arrays-command");
		JTable arrays = find(tool.app, LargestArraysView.class).getTable();
		// Rows come largest first, so row 0 is the 4096-element array once its length column is
		// filled.
		waitFor(() -> edt(() -> arrays.getValueAt(0, 2)) != null);
		assertEquals(4096L, arrays.getValueAt(0, 2));
		// A long takes 8 bytes, so 4096 elements need at least 8 × 4096 = 32768 bytes; the array
		// header can only add to that.
		assertTrue((Long) arrays.getValueAt(0, 1) >= 8 * 4096);
	}

	@Test
	public void openSourceHandsTypeToEditor() throws Exception {
		tool.reloadAndSelect(LEAK);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The open request shows only as a printed line, so standard output is captured here and
		// restored in finally for later tests.
		System.setOut(new PrintStream(printed, true));
		try {
			tool.run("open-type-source");
		} finally {
			System.setOut(out);
		}
		// The nested type arrives with '.' in place of '/' and '$'.
		assertEquals("Open type source: com.lansatra.memleak.testapp.LeakyApp.Leak",
				printed.toString().trim());
	}
}
