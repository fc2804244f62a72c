/*
 * Drives the type and instance graph containers of a fresh tool window in each test, all against
 * one target JVM and one memleak connection shared by the whole class. Each test opens a graph
 * through the context with showReferringTypesFor or showReferringInstancesFor. It then finds nodes
 * by label prefix, selects them through the graph view, and runs the container's command fields or
 * nodeHit directly. Finally it checks node counts, zoom, bounds or inspector state. Graph
 * preferences a test changes are reset after it, and file-writing commands are answered through a
 * real file chooser found by polling the open windows.
 */
package com.lansatra.memleak.graph.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.junit.Assume.assumeTrue;
import static com.lansatra.memleak.trend.ToolFixture.find;

import com.lansatra.mc.memleak.ui.MemleakPlugin;
import com.lansatra.memleak.IMemLeak;
import com.lansatra.memleak.JobsTestBase;
import com.lansatra.memleak.MemLeakFactory;
import com.lansatra.memleak.application.MemleakApp;
import com.lansatra.memleak.application.MemleakAppContext;
import com.lansatra.memleak.graph.model.DefaultGraphNode;
import com.lansatra.memleak.graph.model.TypeGraphModel;
import com.lansatra.memleak.graph.view.GraphView;
import com.lansatra.memleak.swingutils.xmlactions.ActionCommand;
import com.lansatra.memleak.testapp.TargetJvm;
import com.lansatra.memleak.views.AllocationTracesView;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.awt.Window;
import java.awt.print.PrinterJob;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The type and instance graph screens as the tool opens them (through its app context), against
 * LeakyApp in a child JVM with the memleak agent. Export and print need a display and are skipped
 * without one.
 */
public class GraphContainersTest {
	private static final String APP = "com/lansatra/memleak/testapp/LeakyApp";
	/**
	 * Internal names of LeakyApp's nested classes, in the slash-and-dollar form that the type name
	 * checks below compare against.
	 */
	private static final String LEAK = APP + "$Leak";
	private static final String NODE = APP + "$Node";

	/**
	 * Shared by every test: started once in start and closed in stop, so whatever one test does in
	 * the target JVM carries into later tests.
	 */
	private static TargetJvm target;
	private static IMemLeak memleak;

	private MemleakAppContext context;

	@BeforeClass
	public static void start() throws Exception {
		// The target is started first, because the connection needs its port.
		target = new TargetJvm("port=0,version=2");
		memleak = MemLeakFactory.createMemLeak("localhost", target.getPort());
	}

	@AfterClass
	public static void stop() throws Exception {
		// The connection is destroyed before its JVM is closed; the finally still closes the JVM
		// if destroy throws.
		try {
			memleak.destroy();
		} finally {
			target.close();
		}
	}

	@Before
	public void openTool() {
		// A new context per test gives each test its own window and graphs, while all of them
		// share the one connection.
		context = new MemleakAppContext(memleak);
		context.getMemleakApp().setSize(1000, 700);
	}

	@After
	public void resetPrefs() {
		// Only the graph preferences that tests below set are reset, so a value set in one test
		// does not reach the next test's graph.
		for (String key : new String[] { "GraphExpandNumNodes", "GraphShowPackageName", "GraphCenterAtExpand" }) {
			MemleakPlugin.getPrefs().setToDefault(key);
		}
	}

	/**
	 * Opens the referring-type graph for an internal type name the way the tool does, then
	 * validates the window so sizes and child components are in place before the test reads them.
	 */
	private TypeGraphContainer typeGraph(String type) {
		MemleakApp app = context.getMemleakApp();
		context.showReferringTypesFor(app.getModel(), new TypeGraphModel.NamedTypeInfo(type));
		app.validate();
		return app.getTypesGraph();
	}

	/**
	 * Returns the first node, in the model's node order, whose long label starts with the prefix,
	 * so a prefix also matches longer labels that begin the same way; fails the test and lists the
	 * nodes when none matches.
	 */
	private static DefaultGraphNode node(AbstractGraphContainer graph, String prefix) {
		for (DefaultGraphNode n : graph.getGraphModel().getNodes()) {
			if (n.getLabel(true).startsWith(prefix)) {
				return n;
			}
		}
		throw new AssertionError("No node " + prefix + " in " + graph.getGraphModel().getNodes());
	}

	/**
	 * Replaces the view's selection with just this node; the commands below act on the selection.
	 */
	private static void select(AbstractGraphContainer graph, DefaultGraphNode node) {
		graph.getGraphView().setSelectedGraphNodes(Collections.singletonList(node));
	}

	/** Clicks the node, which inspects it (hit type 3), and selects the inspector's first row. */
	private static JTable inspect(AbstractGraphContainer graph, DefaultGraphNode node) {
		select(graph, node);
		// The hit goes to the node's view element, not to the model node.
		graph.nodeHit(graph.getGraphView().getNode(node), GraphView.HIT_INSPECT);
		// The inspector's table is the first JTable found depth-first among its components.
		JTable table = find(graph.getGraphNodeInspector(), JTable.class);
		assertTrue(table.getRowCount() > 0);
		// Row 0 becomes the instance that rowDoubleClicked and the inspector commands act on.
		table.setRowSelectionInterval(0, 0);
		return table;
	}

	/**
	 * The instance graph of the map entry holding a LeakyApp Node, opened from the type graph's
	 * inspector, expanded to its roots.
	 */
	private InstanceGraphContainer entryInstanceGraph() {
		TypeGraphContainer types = typeGraph(NODE);
		inspect(types, node(types, "java.util.HashMap$Node"));
		// Double-clicking inspector row 0 opens the instance graph for that row's instance.
		types.rowDoubleClicked(0);
		InstanceGraphContainer instances = context.getMemleakApp().getInstancesGraph();
		// Selects the root so the expand-all command starts from it.
		select(instances, instances.getRootNode());
		instances.m_expandAllReferringNodesCommand.execute();
		return instances;
	}

	@Test
	public void typeGraphShowsTheTypesHoldingATypeAndListsTheirInstances() {
		// A Leak is expected to be held by exactly one type, an Object array, whose inspected
		// instance reports its type in descriptor form.
		TypeGraphContainer graph = typeGraph(LEAK);
		assertFalse(graph.isShowingMessageCard());
		DefaultGraphNode holder = node(graph, "java.lang.Object[]");
		assertEquals(1, graph.getEdgeCount());
		inspect(graph, holder);
		assertTrue(graph.isInstanceSelectedInInspector());
		assertEquals("[Ljava/lang/Object;", graph.getInspectorSelectedRefType());
	}

	@Test
	public void typeCommandsOfTheGraphHandOnTheSelectedType() throws Exception {
		TypeGraphContainer graph = typeGraph(NODE);
		inspect(graph, node(graph, "java.util.HashMap$Node"));
		// System.out is captured because the open-source commands print their request there; the
		// finally restores it even if a command throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			graph.m_openSourceCommand.execute();
			graph.m_openSourceInspectorCommand.execute();
		} finally {
			System.setOut(out);
		}
		// Both commands print the dotted name with $ turned into '.', and line separators are
		// normalized so the check matches on any platform.
		assertEquals("Open type source: java.util.HashMap.Node\nOpen type source: java.util.HashMap.Node",
				printed.toString().trim().replace(System.lineSeparator(), "\n"));
		// Opens an AllocationTracesView for the selected type and turns allocation tracing on in
		// the target; stopTracing in the finally keeps it from staying on for later tests.
		graph.m_showAllocationStackTraceCommand.execute();
		AllocationTracesView traces = find(context.getMemleakApp(), AllocationTracesView.class);
		try {
			assertEquals("java/util/HashMap$Node", traces.getTracedType());
			assertTrue(memleak.isAllocTracesEnabled());
		} finally {
			traces.stopTracing();
		}
	}

	@Test
	public void inspectedInstanceOpensTheInstanceGraphThatReachesAStaticField() {
		InstanceGraphContainer graph = entryInstanceGraph();
		assertEquals("java/util/HashMap$Node", graph.getRootNode().getTypeName());
		boolean staticRoot = false;
		for (DefaultGraphNode n : graph.getGraphModel().getNodes()) {
			// The |= keeps looking through every node rather than stopping, and only a root node
			// whose short label names the static field counts.
			staticRoot |= n.isRoot() && n.getLabel(false).equals("LeakyApp.BY_NAME (static)");
		}
		assertTrue(graph.getGraphModel().getNodes().toString(), staticRoot);
	}

	@Test
	public void inspectInstanceShowsTheSelectedFieldInTheInstanceGraph() {
		InstanceGraphContainer graph = entryInstanceGraph();
		JTable fields = inspect(graph, graph.getRootNode());
		// If several rows hold a LeakyApp Node, the last one stays selected; if none does, row 0
		// from inspect stays selected.
		for (int row = 0; row < fields.getRowCount(); row++) {
			if (String.valueOf(fields.getValueAt(row, 1)).contains("LeakyApp$Node @")) {
				fields.setRowSelectionInterval(row, row);
			}
		}
		// Inspecting the selected field re-roots the instance graph at the referenced object, so
		// the root becomes a LeakyApp Node.
		graph.m_inspectInstanceCommand.execute();
		assertEquals(NODE, graph.getRootNode().getTypeName());
		assertTrue(graph.isInstanceInspectorShowing());
	}

	@Test
	public void unknownObjectLeavesTheRootToExpandAgain() {
		// Integer.MAX_VALUE serves as an object id the target does not know; the graph keeps only
		// its root, not marked fully expanded, so it can be expanded again.
		context.showReferringInstancesFor(NODE, Integer.MAX_VALUE);
		InstanceGraphContainer graph = context.getMemleakApp().getInstancesGraph();
		assertEquals(1, graph.getNodeCount());
		assertFalse(graph.getRootNode().isAllReferredNodesExpanded());
	}

	@Test
	public void expandingAddsAsManyReferrersAsThePreferenceSays() {
		// With one referrer per expansion, the opened graph has 2 nodes, the expand command on the
		// root adds a third and marks the root fully expanded, and an expand hit on the Object[]
		// node adds a fourth.
		MemleakPlugin.getPrefs().setValue("GraphExpandNumNodes", 1);
		TypeGraphContainer graph = typeGraph(NODE);
		assertEquals(2, graph.getNodeCount());
		DefaultGraphNode root = graph.getGraphModel().getRoot();
		select(graph, root);
		graph.m_expandReferringNodesCommand.execute();
		assertEquals(3, graph.getNodeCount());
		assertTrue(root.isAllReferredNodesExpanded());
		graph.nodeHit(graph.getGraphView().getNode(node(graph, "java.lang.Object[]")), GraphView.HIT_EXPAND);
		assertEquals(4, graph.getNodeCount());
	}

	@Test
	public void cutRemovesTheSelectedNodes() {
		TypeGraphContainer graph = typeGraph(NODE);
		int nodes = graph.getNodeCount();
		select(graph, node(graph, "java.util.HashMap$Node"));
		// Cutting the node leaves one node fewer and clears the root's fully-expanded mark, since
		// one of its referrers is no longer shown.
		graph.m_cutCommand.execute();
		assertEquals(nodes - 1, graph.getNodeCount());
		assertFalse(graph.getGraphModel().getRoot().isAllReferredNodesExpanded());
	}

	@Test
	public void newGraphStartsOnTheSelectedNode() {
		TypeGraphContainer graph = typeGraph(NODE);
		select(graph, node(graph, "java.util.HashMap$Node"));
		// The new graph is rooted at the selected type and opens with referrers already added, so
		// it has more than one node.
		graph.m_startNewGraphCommand.execute();
		assertEquals("java/util/HashMap$Node", graph.getGraphModel().getRoot().getTypeName());
		assertTrue(graph.getNodeCount() > 1);
	}

	@Test
	public void lostConnectionDisablesTheCommandsThatAskTheServer() throws Exception {
		// A second target JVM is used so that closing it leaves the shared connection alone; the
		// replaced context only lasts until openTool makes a new one for the next test.
		try (TargetJvm other = new TargetJvm("port=0,version=2")) {
			context = new MemleakAppContext(MemLeakFactory.createMemLeak("localhost", other.getPort()));
			TypeGraphContainer graph = typeGraph(NODE);
			select(graph, graph.getGraphModel().getRoot());
			assertTrue(graph.m_cutCommand.isEnabled());
			// Closing the target ends the connection; the loop polls every 100 ms for up to 20
			// seconds until the cut command is disabled.
			other.close();
			long end = System.currentTimeMillis() + 20000;
			while (graph.m_cutCommand.isEnabled() && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertFalse(graph.m_cutCommand.isEnabled());
		}
	}

	@Test
	public void zoomCommands() {
		TypeGraphContainer graph = typeGraph(NODE);
		graph.m_zoomOriginalCommand.execute();
		// Zoom steps by a factor of 1.25: from 1.0, zoom in gives 1.25 and zoom out returns to
		// 1.0.
		graph.m_zoomInCommand.execute();
		assertEquals(1.25, graph.getZoom(), 1e-9);
		graph.m_zoomOutCommand.execute();
		assertEquals(1.0, graph.getZoom(), 1e-9);
		select(graph, graph.getGraphModel().getRoot());
		// Zooming to the selected root is expected to magnify past 1.5.
		graph.m_zoomSelectedCommand.execute();
		assertTrue(graph.getZoom() > 1.5);
		// Fit never magnifies here; from a fit value f, two zoom-ins give f times 1.5625, so 0.8
		// becomes 1.25.
		graph.m_zoomFitCommand.execute();
		double fit = graph.getZoom();
		assertTrue(fit <= 1.0);
		graph.m_zoomInCommand.execute();
		graph.m_zoomInCommand.execute();
		assertEquals(fit * 1.25 * 1.25, graph.getZoom(), 1e-9);
		// Original returns to exactly 1.0 from any zoom.
		graph.m_zoomOriginalCommand.execute();
		assertEquals(1.0, graph.getZoom(), 1e-9);
	}

	@Test
	public void relayoutAndBirdsEyeView() {
		TypeGraphContainer graph = typeGraph(NODE);
		double width = graph.getGraphView().getGraphBounds().getWidth();
		// Laying the Object[] node out again relative to the HashMap$Node view node widens the
		// graph, and relayout brings the width back exactly.
		graph.partialLayoutGraph(Collections.singletonList(node(graph, "java.lang.Object[]")),
				graph.getGraphView().getNode(node(graph, "java.util.HashMap$Node")));
		assertTrue(graph.getGraphView().getGraphBounds().getWidth() > width);
		graph.m_relayoutCommand.execute();
		assertEquals(width, graph.getGraphView().getGraphBounds().getWidth(), 1e-9);
		// The bird's-eye overview is the parent of the GraphOverviewHandler component; it starts
		// hidden and the command shows it.
		Component overview = find(graph, GraphOverviewHandler.class).getParent();
		assertFalse(overview.isVisible());
		graph.m_birdsEyeGraphViewCommand.execute();
		assertTrue(overview.isVisible());
	}

	@Test
	public void reloadFetchesTheInspectedObjectAgain() throws Exception {
		// The list LeakyApp.LEAKS itself, which stays referenced while its element array is replaced
		int leaks = JobsTestBase.appStatic(memleak, "LEAKS").getObjectId();
		// Roots the instance graph at the LEAKS list itself, found by its object id.
		context.showReferringInstancesFor("java/util/ArrayList", leaks);
		InstanceGraphContainer graph = context.getMemleakApp().getInstancesGraph();
		JTable fields = inspect(graph, graph.getRootNode());
		int size = sizeField(fields);
		// Gives the running LeakyApp time to grow the list; reload refetches the inspected object
		// into the same table, which then shows a larger size.
		Thread.sleep(300);
		graph.m_reloadCommand.execute();
		assertTrue(sizeField(fields) > size);
	}

	/**
	 * Reads the value column of the row named size as text and parses it; fails the test when the
	 * inspector has no such row.
	 */
	private static int sizeField(JTable fields) {
		for (int row = 0; row < fields.getRowCount(); row++) {
			if (fields.getValueAt(row, 0).equals("size")) {
				return Integer.parseInt((String) fields.getValueAt(row, 1));
			}
		}
		throw new AssertionError("No size field");
	}

	@Test
	public void graphPreferencesReachTheOpenGraph() {
		TypeGraphContainer graph = typeGraph(NODE);
		double width = graph.getGraphView().getGraphBounds().getWidth();
		// Longer labels with package names are expected to widen the open graph straight away,
		// without reopening it.
		MemleakPlugin.getPrefs().setValue("GraphShowPackageName", true);
		assertTrue(graph.getGraphView().getGraphBounds().getWidth() > width);
		// Setting the opposite of the current centering value and reading it back shows the open
		// graph follows the change whichever way it goes.
		MemleakPlugin.getPrefs().setValue("GraphCenterAtExpand", !graph.isSelectedNodeAtCenter());
		assertEquals(MemleakPlugin.getPrefs().getBoolean("GraphCenterAtExpand"), graph.isSelectedNodeAtCenter());
	}

	@Test
	public void exportWritesThePicture() throws Exception {
		File file = saveThroughDialog(typeGraph(NODE).m_exportCommand, "graph.png");
		// ImageIO.read returns null for bytes it cannot decode, so this checks that a readable
		// image was written.
		assertNotNull(ImageIO.read(file));
	}

	@Test
	public void printWithoutAPrinterWritesPostScript() throws Exception {
		// Runs only where no print services exist, in which case the print command asks for a file
		// and writes PostScript, whose text begins with %!PS.
		assumeTrue(PrinterJob.lookupPrintServices().length == 0);
		File file = saveThroughDialog(typeGraph(NODE).m_printCommand, "graph.ps");
		assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").startsWith("%!PS"));
	}

	/** Runs the command, which asks for a file, and answers the file chooser. Needs a display. */
	private File saveThroughDialog(final ActionCommand command, String name) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// A fresh temp directory keeps the name free; the directory is registered for deletion
		// first, so at exit the file, deleted in reverse order, goes before it.
		final File file = new File(Files.createTempDirectory("graph").toFile(), name);
		file.getParentFile().deleteOnExit();
		file.deleteOnExit();
		// The command is queued rather than awaited, so this thread stays free to find and answer
		// the chooser the command opens.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				command.execute();
			}
		});
		// Polls the showing windows for one containing a JFileChooser.
		final JFileChooser chooser = poll(new Callable<JFileChooser>() {
			public JFileChooser call() {
				for (Window w : Window.getWindows()) {
					JFileChooser c = w.isShowing() ? find(w, JFileChooser.class) : null;
					if (c != null) {
						return c;
					}
				}
				return null;
			}
		});
		// The chooser is answered on the event thread, as Swing components require.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
		// Waits until the command has written at least one byte.
		poll(new Callable<Boolean>() {
			public Boolean call() {
				return file.length() > 0 ? Boolean.TRUE : null;
			}
		});
		// An empty task waited on the event thread lets the events queued before it finish before
		// the file is returned.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		return file;
	}

	/**
	 * Calls the check up to 200 times, 50 ms apart, returning the first non-null result; otherwise
	 * fails with Timed out after about 10 seconds plus the checks' own time.
	 */
	private static <T> T poll(Callable<T> what) throws Exception {
		for (int i = 0; i < 200; i++) {
			T found = what.call();
			if (found != null) {
				return found;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Timed out");
	}
}
