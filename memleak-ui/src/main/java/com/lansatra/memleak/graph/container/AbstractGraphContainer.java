package com.lansatra.memleak.graph.container;

import com.lansatra.mc.common.internal.MethodToolkit;
import com.lansatra.mc.common.internal.RefTypeMCType;
import com.lansatra.mc.core.jdtsupport.JDTSupport;
import com.lansatra.mc.memleak.ui.MemleakPlugin;
import com.lansatra.mc.memleak.ui.TypeInfoMCTypeAdapter;
import com.lansatra.memleak.ITypeInfo;
import com.lansatra.memleak.application.MemleakApp;
import com.lansatra.memleak.application.MemleakAppContext;
import com.lansatra.memleak.event.SessionEvent;
import com.lansatra.memleak.event.SessionEventListener;
import com.lansatra.memleak.graph.model.AbstractGraphModel;
import com.lansatra.memleak.graph.model.DefaultGraphNode;
import com.lansatra.memleak.graph.model.GraphNode;
import com.lansatra.memleak.graph.view.GraphView;
import com.lansatra.memleak.graph.view.GraphViewListener;
import com.lansatra.memleak.inspect.GraphNodeInspectPanel;
import com.lansatra.memleak.inspect.GraphNodeInspectorSelectionListener;
import com.lansatra.memleak.model_impl.MemleakModel;
import com.lansatra.memleak.model_impl.NodeInInstanceGraph;
import com.lansatra.memleak.swingutils.AnimatedPanel;
import com.lansatra.memleak.swingutils.AnimatedPanelI;
import com.lansatra.memleak.swingutils.VerticalLayout;
import com.lansatra.memleak.swingutils.xmlactions.ActionCommand;
import com.lansatra.memleak.swingutils.xmlactions.ActionManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

import y.A.X;

public abstract class AbstractGraphContainer extends JPanel implements AnimatedPanelI, GraphViewListener,
		GraphNodeInspectorSelectionListener, SessionEventListener, IPropertyChangeListener {

	/**
	 * The view presenting the graph
	 */
	private GraphView m_graphView;

	/**
	 * The model holding the whole program
	 */
	private MemleakModel m_memleakModel;
	/**
	 * The graph managed by this container
	 */
	private AbstractGraphModel m_graphModel;

	/**
	 * The splitter used to split the graph view and the inspector
	 */
	private JSplitPane m_customPaneSplitter;

	/**
	 * The message card
	 */
	protected static final String MESSAGE_CARD = "message";

	/**
	 * The graph card
	 */
	protected static final String GRAPH_CARD = "graph";

	/**
	 * The layout that manages the cards
	 */
	private CardLayout m_cardLayout;

	/**
	 * Indicates if the message card is the active card
	 */
	protected boolean m_isShowingMessageCard;

	/**
	 * Panel containing the cards
	 */
	private JPanel m_cards;

	/**
	 * Panel containing the graph controls
	 */
	private JPanel m_overviewPanel;

	/**
	 * Indicates if the graph controls are visible
	 */
	private boolean m_overviewPanelVisible;

	/**
	 * Handles the graph overview image
	 */
	private GraphOverviewHandler m_overviewHandler;

	/**
	 * Status bar of the graph container
	 */
	private GraphContainerStatusBar m_statusBar;

	/**
	 * Indicates if this view has been visible
	 */
	private boolean m_everDisplayed = false;

	/**
	 * The manager of this containers actions
	 */
	private ActionManager m_actionManager;

	/**
	 * Export the graph
	 */
	protected ActionCommand m_exportCommand;

	/**
	 * Print the graph
	 */
	protected ActionCommand m_printCommand;

	/**
	 * Cut the current selection from the graph
	 */
	protected ActionCommand m_cutCommand;

	/**
	 * Action for zooming in on the graph
	 */
	protected ActionCommand m_zoomInCommand;

	/**
	 * Action for zooming out on the graph
	 */
	protected ActionCommand m_zoomOutCommand;

	/**
	 * Focus on selected area
	 */
	protected ActionCommand m_zoomSelectedCommand;

	/**
	 * Reset zoom level of the graph
	 */
	protected ActionCommand m_zoomOriginalCommand;

	/**
	 * Resize the graph to fit the visible area
	 */
	protected ActionCommand m_zoomFitCommand;

	/**
	 * Show/Hide the graph controls
	 */
	protected ActionCommand m_birdsEyeGraphViewCommand;

	/**
	 * Redo the automatic layout of the graph
	 */
	protected ActionCommand m_relayoutCommand;

	/**
	 * Perform a new graph on the selected object
	 */
	protected ActionCommand m_startNewGraphCommand;

	/**
	 * Expand references to selected node
	 */
	protected ActionCommand m_expandReferringNodesCommand;

	/**
	 * Show all references to the selected object
	 */
	protected ActionCommand m_expandAllReferringNodesCommand;

	/**
	 * Inspect the selected instance
	 */
	protected ActionCommand m_inspectInstanceCommand;

	/**
	 * List instances
	 */
	protected ActionCommand m_listInstancesCommand;

	/**
	 * Shows the instance selected in the inspector in a new instances graph.
	 */
	protected ActionCommand m_showInstanceGraphCommand;

	/**
	 * Shows a view of allocation stack traces for instances of a certain type.
	 */
	protected ActionCommand m_showAllocationStackTraceCommand;

	/**
	 * Closes the current container
	 */
	protected ActionCommand m_closeAction;

	/**
	 * Refreshes the data being shown in the inspector
	 */
	protected ActionCommand m_reloadCommand;

	/**
	 * Opens the type in an editor
	 */
	protected ActionCommand m_openSourceCommand;

	/**
	 * Opens the type in an editor when in the inspector
	 */
	protected ActionCommand m_openSourceInspectorCommand;

	/**
	 * Constructs a graph container for the supplied <code>MemleakModel</code>
	 * 
	 * @param memleakModel
	 *            the memleak model for which the container should be created
	 */
	protected AbstractGraphContainer(MemleakModel memleakModel, AbstractGraphModel graphModel,
			ActionManager actionManager) {
		m_memleakModel = memleakModel;
		m_graphModel = graphModel;
		m_actionManager = actionManager;

		// initActions runs before initGUI so every command field is set by the time initGUI calls
		// the subclass hooks getEmptyMessage, createPopupMenu and initInspector. Those hooks run
		// from this constructor, before any subclass field initializers have run.
		initActions();
		initGUI();

		m_graphView.addGraphViewListener(this);
		// Called after initGUI because m_graphView is created there and is null until then.
		setControlsVisible(false);
		getContext().getSessionEventManager().addListener(this);
		MemleakPlugin.getPrefs().addPropertyChangeListener(this);
		addAncestorListener(new AncestorListener() {
			public void ancestorAdded(AncestorEvent event) {
				if (!m_everDisplayed) {
					// A proportional divider location only takes effect once the split pane has a
					// real size, so it is set on the first ancestorAdded and never again. Later
					// re-parenting keeps whatever location the user chose.
					m_everDisplayed = true;
					// Deferred so fitContent runs after the pending layout pass has given the
					// graph view its size. Run directly, it would fit against a zero-sized area.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (getTopLevelAncestor() != null) {
								getTopLevelAncestor().validate();
							}
							m_customPaneSplitter.setDividerLocation(0.7);
							fitContent();
						}
					});
				}
			}

			public void ancestorMoved(AncestorEvent event) {
			}

			public void ancestorRemoved(AncestorEvent event) {
			}
		});
	}

	/**
	 * Clear the instance graph and inspector. The current graph model is discarded and the message card
	 * shown.
	 */
	public void clear() {
		m_graphModel.destroy();
		m_graphView.clear();
		// The inspector may be null, so its reset is skipped in that case. The graph model is
		// destroyed before the view is cleared.
		if (getGraphNodeInspector() != null) {
			getGraphNodeInspector().showEmptyCard();
		}
		showCard(MESSAGE_CARD);
	}

	public void removeNotify() {
		// Clears before unregistering, so enableDisableControls and similar callbacks triggered by
		// the clear still find the listeners wired. super.removeNotify is called last.
		clear();
		m_graphView.removeGraphViewListener();
		getGraphNodeInspector().removeSelectionListener(this);
		// Unregistering from the session event manager and the preferences store drops their
		// references to this container. Without it, events would keep reaching a removed panel.
		getContext().getSessionEventManager().removeListener(this);
		MemleakPlugin.getPrefs().removePropertyChangeListener(this);
		super.removeNotify();
	}

	/**
	 * Hookup the container as a <code>GraphViewListener</code>
	 * 
	 * @see com.lansatra.memleak.graph.view.GraphViewListener#nodeHit(y.A.X, int)
	 */
	public void nodeHit(X node, int hitType) {
		// Node hits are ignored while disconnected, since expanding or inspecting needs live data.
		// Other hit types are ignored.
		if (!this.getContext().getUtil().isConnected()) {
			return;
		}
		switch (hitType) {
		case GraphView.HIT_EXPAND:
			// The node behind the hit must be a DefaultGraphNode or this cast throws
			// ClassCastException.
			showReferringNodesForNode((DefaultGraphNode) m_graphView.getGraphNode(node), false);
			break;
		case GraphView.HIT_INSPECT:
			showInspectorForSelectedNode();
			break;
		default:
			break;
		}
	}

	/**
	 * Updates the controls and the status bar.
	 */
	public void stateChanged() {
		enableDisableControls();
	}

	public void propertyChange(PropertyChangeEvent event) {
		// Only preference-store events are handled. The property keys here must match the keys
		// read by getAnimatedGraphLayout, getSelectedNodeAtCenter and getShowPackageNames.
		if (event.getSource().equals(MemleakPlugin.getPrefs())) {
			String prop = event.getProperty();
			if (prop.equals("GraphAnimateLayout")) {
				getGraphView().setAnimatedLayout(getAnimatedGraphLayout());
			} else if (prop.equals("GraphCenterAtExpand")) {
				getGraphView().setSelectedNodeAtCenter(getSelectedNodeAtCenter());
			} else if (prop.equals("GraphShowPackageName")) {
				getGraphView().setShowPackageNames(getShowPackageNames());
			}
		}
	}

	public void sessionEvent(SessionEvent event) {
		// A disconnect or a lost connection refreshes the controls; other session events are
		// ignored.
		if (event.getEventType() == SessionEvent.DISCONNECTED
				|| event.getEventType() == SessionEvent.CONNECTION_LOST) {
			enableDisableControls();
		}
	}

	protected boolean getShowPackageNames() {
		return MemleakPlugin.getPrefs().getBoolean("GraphShowPackageName");
	}

	/**
	 * Updates the controls
	 */
	public void selectionValueChanged() {
		enableDisableControls();
	}

	/**
	 * Hook up listener. If a row gets double-clicked in the inspector the action bound to the <code>showInstanceGraphCommand</code> will get executed.
	 * 
	 * @see com.lansatra.memleak.inspect.GraphNodeInspectorSelectionListener#rowDoubleClicked(int)
	 */
	public void rowDoubleClicked(int modelRow) {
		// A double-click on any row runs the same command as the menu item, whatever row index is
		// passed in.
		m_showInstanceGraphCommand.execute();
	}

	/**
	 * Show or hide the overview panel
	 * 
	 * @param visible
	 *            true if the overview panel should be visible
	 */
	public void doSetVisible(boolean visible) {
		// Callback used by the overview animation to change the panel's actual visibility.
		m_overviewPanel.setVisible(visible);
	}

	/**
	 * Restarts the current graph on the selected node
	 */
	protected abstract void doRestartGraphOnSelectedNode();

	/**
	 * @return the number of nodes that will be added when doing one expansion of references to an instance.
	 */
	public int getExpandNoOfNodes() {
		// Read from the preferences on every call, so a changed setting applies to the next
		// expansion without a restart.
		return MemleakPlugin.getPrefs().getInt("GraphExpandNumNodes");
	}

	/**
	 * Returns the number of nodes
	 * 
	 * @return the number of nodes
	 */
	public int getNodeCount() {
		return m_graphView.getNodeCount();
	}

	/**
	 * Returns the number of edges
	 * 
	 * @return the number of edges
	 */
	public int getEdgeCount() {
		return m_graphView.getEdgeCount();
	}

	/**
	 * Set the current layout of the graph
	 * 
	 * @param layoutName
	 *            the name of the layout to use
	 */
	public void setCurrentLayout(String layoutName) {
		m_graphView.setCurrentLayout(layoutName);
	}

	/**
	 * Layout the graph. This method also updates the status bar
	 */
	public void layoutGraph() {
		m_graphView.layoutGraph();
		enableDisableControls();
	}

	/**
	 * Layout a subset of the graph
	 * 
	 * @param selectedNodes
	 * @param rootNode
	 */
	public void partialLayoutGraph(List selectedNodes, X rootNode) {
		m_graphView.layoutGraph(selectedNodes, rootNode);
	}

	protected boolean getAnimatedGraphLayout() {
		return MemleakPlugin.getPrefs().getBoolean("GraphAnimateLayout");
	}

	/**
	 * Set the graph to use animated or static layout
	 * 
	 * @param animated
	 */
	public void setAnimatedGraphLayout(boolean animated) {
		m_graphView.setAnimatedLayout(animated);
	}

	protected boolean getSelectedNodeAtCenter() {
		return MemleakPlugin.getPrefs().getBoolean("GraphCenterAtExpand");
	}

	/**
	 * Set the graph to align any new nodes with selected nodes on the center axis
	 * 
	 * @param atCenter
	 */
	public void setSelectedNodeAtCenter(boolean atCenter) {
		m_graphView.setSelectedNodeAtCenter(atCenter);
	}

	/**
	 * @return true if selected nodes are to be at the center of the graph when expanding a node.
	 */
	public boolean isSelectedNodeAtCenter() {
		return m_graphView.isSelectedNodeAtCenter();
	}

	/**
	 * Get the current zoom level
	 * 
	 * @return current zoom level
	 */
	public double getZoom() {
		return m_graphView.getZoom();
	}

	/**
	 * Zoom by a factor of the current zoom level
	 * 
	 * @param zoom
	 *            the factor, 1.25 to zoom in and 0.8 to zoom out
	 */
	public void setZoom(double zoom) {
		m_graphView.setZoom(zoom);
		enableDisableControls();
	}

	/**
	 * Focus on selected area
	 */
	public void zoomSelectedArea() {
		m_graphView.zoomSelectedArea();
		enableDisableControls();
	}

	/**
	 * Reset zoom level to default
	 */
	public void resetZoom() {
		m_graphView.resetZoom();
		enableDisableControls();
	}

	/**
	 * Resize content to fit available area
	 */
	public void fitContent() {
		m_graphView.fitContent();
		enableDisableControls();
	}

	/**
	 * Returns the context
	 * 
	 * @return The context
	 */
	protected final MemleakAppContext getContext() {
		return m_memleakModel.getContext();
	}

	/**
	 * Returns the memleak model
	 * 
	 * @return The memleak model
	 */
	protected MemleakModel getMemleakModel() {
		return m_memleakModel;
	}

	/**
	 * Returns the model managing the graph view
	 * 
	 * @return The graph model
	 */
	protected AbstractGraphModel getGraphModel() {
		return m_graphModel;
	}

	/**
	 * Returns the underlying graph view
	 * 
	 * @return The graph view
	 */
	protected GraphView getGraphView() {
		return m_graphView;
	}

	/**
	 * Initialize button actions and keyboard bindings
	 */
	protected void initActions() {

		m_exportCommand = new ActionCommand(this, "export-command") {
			private static final long serialVersionUID = 8194717403264387829L;

			public void execute() {
				GraphIOHandler.exportGraph(m_graphView, getContext());
				enableDisableControls();
			}
		};

		m_printCommand = new ActionCommand(this, "print-command") {
			private static final long serialVersionUID = 8983644483074518771L;

			public void execute() {
				m_graphView.print();
				enableDisableControls();
			}
		};

		m_cutCommand = new ActionCommand(this, "cut-command") {
			private static final long serialVersionUID = 5069286712724505428L;

			public void execute() {
				removeSelectedNodes();
				enableDisableControls();
			}
		};

		m_zoomInCommand = new ActionCommand(this, "zoom-in-command") {
			private static final long serialVersionUID = -7757029946758527733L;

			public void execute() {
				setZoom(1.25);
			}
		};

		m_zoomOutCommand = new ActionCommand(this, "zoom-out-command") {
			private static final long serialVersionUID = -7119270309925447870L;

			public void execute() {
				// 0.8 is the reciprocal of the zoom-in factor 1.25 (1.25 × 0.8 = 1.0).
				setZoom(0.8);
			}
		};

		m_zoomSelectedCommand = new ActionCommand(this, "zoom-selected-command") {
			private static final long serialVersionUID = -6877271838287328660L;

			public void execute() {
				zoomSelectedArea();
			}
		};

		m_zoomOriginalCommand = new ActionCommand(this, "zoom-original-command") {
			private static final long serialVersionUID = 6297282826003213258L;

			public void execute() {
				resetZoom();
			}
		};

		m_zoomFitCommand = new ActionCommand(this, "zoom-fit-command") {
			private static final long serialVersionUID = -4026034059642353767L;

			public void execute() {
				fitContent();
			}
		};

		m_birdsEyeGraphViewCommand = new ActionCommand(this, "birds-eye-graph-view-command") {
			private static final long serialVersionUID = 2939367109200472749L;

			public void execute() {
				setControlsVisible(!m_overviewPanelVisible);
			}
		};

		m_relayoutCommand = new ActionCommand(this, "relayout-command") {
			private static final long serialVersionUID = 8452464730756787252L;

			public void execute() {
				layoutGraph();
			}
		};

		m_startNewGraphCommand = new ActionCommand(this, "start-new-graph-on-node-command") {
			private static final long serialVersionUID = 3298988122757584557L;

			public void execute() {
				doRestartGraphOnSelectedNode();
			}
		};

		m_expandReferringNodesCommand = new ActionCommand(this, "expand-referring-nodes-command") {
			private static final long serialVersionUID = 3158519159764539135L;

			public void execute() {
				showReferringNodes(false);
			}
		};

		m_expandAllReferringNodesCommand = new ActionCommand(this, "expand-all-referring-nodes-command") {
			private static final long serialVersionUID = -2693333986999626243L;

			public void execute() {
				showReferringNodes(true);
			}
		};

		m_inspectInstanceCommand = new ActionCommand(this, "inspect-instance-command") {
			private static final long serialVersionUID = -979658358126904L;

			public void execute() {
				// An instance selected in the inspector takes precedence over the node selected in
				// the graph.
				if (isInstanceSelectedInInspector()) {
					showInspectorForSelectedInstance();
				} else {
					showInspectorForSelectedNode();
				}
				enableDisableControls();
			}
		};

		m_showInstanceGraphCommand = new ActionCommand(this, "show-instance-graph-command") {
			private static final long serialVersionUID = 127612588031253220L;

			public void execute() {
				showSelectedInstanceInGraph();
			}
		};

		m_showAllocationStackTraceCommand = new ActionCommand(this, "show-allocation-stack-trace-command") {
			private static final long serialVersionUID = -5396228331801152107L;

			public void execute() {
				showAllocTracesForSelectedNode();
			}
		};

		m_reloadCommand = new ActionCommand(this, "reload-command") {
			private static final long serialVersionUID = -6338030686297709096L;

			public void execute() {
				refreshInspectedData();
			}
		};

		m_openSourceCommand = new ActionCommand(this, "open-type-source") {
			private static final long serialVersionUID = 1748007977463288154L;

			public void execute() {
				showTypeSource();
			}
		};

		m_openSourceInspectorCommand = new ActionCommand(this, "inspector-open-type-source") {
			private static final long serialVersionUID = 1748007977463288154L;

			public void execute() {
				showInspectorTypeSource();
			}
		};

		// Registration makes each command known to the shared action manager. A command that is
		// created but not added here is not registered with it.
		getActionManager().addActionCommand(m_exportCommand);
		getActionManager().addActionCommand(m_printCommand);
		getActionManager().addActionCommand(m_cutCommand);
		getActionManager().addActionCommand(m_zoomInCommand);
		getActionManager().addActionCommand(m_zoomOutCommand);
		getActionManager().addActionCommand(m_zoomSelectedCommand);
		getActionManager().addActionCommand(m_zoomOriginalCommand);
		getActionManager().addActionCommand(m_zoomFitCommand);
		getActionManager().addActionCommand(m_relayoutCommand);
		getActionManager().addActionCommand(m_birdsEyeGraphViewCommand);
		getActionManager().addActionCommand(m_expandReferringNodesCommand);
		getActionManager().addActionCommand(m_expandAllReferringNodesCommand);
		getActionManager().addActionCommand(m_startNewGraphCommand);
		getActionManager().addActionCommand(m_inspectInstanceCommand);
		getActionManager().addActionCommand(m_showInstanceGraphCommand);
		getActionManager().addActionCommand(m_showAllocationStackTraceCommand);
		getActionManager().addActionCommand(m_reloadCommand);
		getActionManager().addActionCommand(m_openSourceCommand);
		getActionManager().addActionCommand(m_openSourceInspectorCommand);
	}

	/**
	 * Initialize all components.
	 */
	private void initGUI() {
		setLayout(new BorderLayout());
		
		m_cardLayout = new CardLayout();
		m_cards = new JPanel(m_cardLayout);
		// The message card is added first, so CardLayout shows it until a graph is displayed.
		m_cards.add(new JLabel(getEmptyMessage(), JLabel.CENTER), MESSAGE_CARD);
		
		JPanel graphViewPanel = initGraphViewPanel();
		
		// The overview panel sits east of the graph view inside the graph card. It is hidden along
		// with the graph when the message card is shown.
		m_overviewPanel = new JPanel(new VerticalLayout(0, 3));
		m_overviewPanel.add(m_overviewHandler = new GraphOverviewHandler(this, m_graphView));
		// Preferred size of the overview image is 120 wide by 150 high.
		m_overviewHandler.setPreferredSize(new Dimension(120, 150));
		
		JPanel graphAndOverviewPanel = new JPanel(new BorderLayout());
		graphAndOverviewPanel.add(graphViewPanel, BorderLayout.CENTER);
		graphAndOverviewPanel.add(m_overviewPanel, BorderLayout.EAST);
		
		m_cards.add(graphAndOverviewPanel, GRAPH_CARD);
		// initInspector must create the inspector here: getGraphNodeInspector is used right after
		// it and when the split pane is built.
		initInspector();
		getGraphNodeInspector().addSelectionListener(this);
		
		m_customPaneSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		m_customPaneSplitter.setOneTouchExpandable(true);
		m_customPaneSplitter.setTopComponent(m_cards);
		m_customPaneSplitter.setBottomComponent(getGraphNodeInspector());
		add(m_customPaneSplitter, BorderLayout.CENTER);
		add(m_statusBar = new GraphContainerStatusBar(this), BorderLayout.SOUTH);
		
		// Goes through showCard rather than the layout directly, so m_isShowingMessageCard matches
		// the visible card from the start.
		showCard(MESSAGE_CARD);
	}

	/**
	 * Initializes the graph view panel
	 * 
	 * @return the panel containing the graph view
	 */
	private JPanel initGraphViewPanel() {
		JPanel panel = new JPanel(new BorderLayout());

		// Create graph view
		m_graphView = new GraphView(m_graphModel);
		m_graphView.setNodePopup(createPopupMenu());
		m_graphView.setSelectionPopup(createPopupMenu());
		m_graphView.setShowPackageNames(getShowPackageNames());
		m_graphView.setAnimatedLayout(getAnimatedGraphLayout());
		m_graphView.setSelectedNodeAtCenter(getSelectedNodeAtCenter());
		panel.add(m_graphView, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Create the context menu for the graph
	 * 
	 * @return the created popupmenu
	 */
	protected abstract JPopupMenu createPopupMenu();

	/**
	 * Make the provided card visible
	 * 
	 * @param card
	 *            the card name to show
	 */
	protected void showCard(String card) {
		m_cardLayout.show(m_cards, card);
		// Any card name other than MESSAGE_CARD counts as the graph card for
		// enableDisableControls.
		m_isShowingMessageCard = card.equals(MESSAGE_CARD);
	}

	public boolean isShowingMessageCard() {
		return m_isShowingMessageCard;
	}

	/**
	 * Get the empty message for the current container
	 * 
	 * @return the empty message
	 */
	protected abstract String getEmptyMessage();

	/**
	 * Initialize inspector for this container
	 */
	protected abstract void initInspector();

	/**
	 * Reload the data shown in the inspector
	 */
	private void refreshInspectedData() {
		getGraphNodeInspector().refresh();
	}

	/**
	 * Set if the controls should be visible
	 * 
	 * @param overviewPanelVisible
	 *            true if the control panel should be visible
	 */
	protected void setControlsVisible(boolean overviewPanelVisible) {
		m_overviewPanelVisible = overviewPanelVisible;
		// The flag is set before the animation starts, so a quick second toggle inverts the
		// requested state rather than the state still on screen.
		new AnimatedPanel(m_overviewPanel, this).setVisibleByAnimation(overviewPanelVisible, 2);
	}

	/**
	 * Returns the type currently selected in the inspector.
	 * 
	 * @return the type currently selected in the inspector.
	 */
	protected String getInspectorSelectedRefType() {
		GraphNodeInspectPanel inspector = getGraphNodeInspector();
		// Returns null when there is no inspector or no instance is selected.
		// enableDisableControls relies on that null to disable the inspector commands.
		return inspector != null && inspector.isInstanceSelected() ? inspector.getSelectedInstanceTypeName()
				: null;
	}

	/**
	 * Is an instance selected in the inspector
	 * 
	 * @return true if an instance is selected in the inspector
	 */
	protected boolean isInstanceSelectedInInspector() {
		// A missing inspector counts as nothing selected.
		return getGraphNodeInspector() != null ? getGraphNodeInspector().isInstanceSelected() : false;
	}

	/**
	 * Returns true if the inspector is showing an instance.
	 * 
	 * @return true if the inspector is showing an instance.
	 */
	protected boolean isInstanceInspectorShowing() {
		// A missing inspector counts as not showing an instance.
		return getGraphNodeInspector() != null ? !getGraphNodeInspector().isShowingEmptyCard() : false;
	}

	/**
	 * Shows the currently selected instance in the inspector in a new instances graph.
	 */
	protected void showSelectedInstanceInGraph() {
		String instanceClassName = getGraphNodeInspector().getSelectedInstanceTypeName();
		int instanceObjectID = getGraphNodeInspector().getSelectedObjectId();
		getContext().showReferringInstancesFor(instanceClassName, instanceObjectID);
	}

	/**
	 * Shows the inspector for the selected node.
	 */
	protected void showInspectorForSelectedNode() {
		showInspectorForNode(m_graphView.getSoleSelectedGraphNode());
	}

	/**
	 * Show an inspector for the specified node
	 * 
	 * @param node the graph node to show inspector for
	 */
	protected abstract void showInspectorForNode(GraphNode node);

	/**
	 * Shows the inspector for the selected instance.
	 */
	protected void showInspectorForSelectedInstance() {
		showSelectedInstanceInGraph();

		MemleakApp app = getContext().getMemleakApp();
		// The root node is read only after showSelectedInstanceInGraph has run, so these two steps
		// must stay in this order.
		NodeInInstanceGraph rootNode = app.getInstancesGraph().getRootNode();

		app.getInstancesGraph().showInspectorForNode(rootNode);
	}

	/**
	 * Shows a stack trace view for all instances of the selected type.
	 */
	protected void showAllocTracesForSelectedNode() {
		showAllocTracesFor(getSelectedType());
	}

	/**
	 * Shows allocation stack traces for instances of type <code>typeName</code>.
	 * 
	 * @param typeName
	 *            name of type to show stack traces for.
	 */
	protected void showAllocTracesFor(String typeName) {
		// A null type name, meaning nothing suitable is selected, makes this a no-op.
		if (typeName != null) {
			getContext().showAllocationStackTraceFor(getMemleakModel(), typeName);
		}
	}

	/**
	 * Shows the source for the currently selected type.
	 */
	private void showTypeSource() {
		ITypeInfo typeInfo = getSoleSelectedTypeInfo();
		// Nothing happens when there is no sole selected type.
		if (typeInfo != null) {
			JDTSupport.openType(new TypeInfoMCTypeAdapter(typeInfo));
		}
	}

	/**
	 * Shows the source for the type currently selected in the inspector.
	 */
	private void showInspectorTypeSource() {
		String typeName = getInspectorSelectedRefType();
		// Nothing happens when the inspector has no selected instance type.
		if (typeName != null) {
			JDTSupport.openType(new RefTypeMCType(typeName));
		}
	}

	/**
	 * Returns the name of the type selected.
	 * 
	 * @return name of the type selected.
	 */
	protected abstract String getSelectedType();

	/**
	 * Returns the TypeInfo of the sole selected type
	 * 
	 * @return the TypeInfo of the sole selected type
	 */
	protected abstract ITypeInfo getSoleSelectedTypeInfo();

	/**
	 * Remove all selected nodes
	 */
	protected void removeSelectedNodes() {
		m_graphModel.remove(m_graphView.getSelectedGraphNodes());
	}

	/**
	 * Shows the referring nodes of all selected nodes.
	 * 
	 * @param all
	 *            show all referring nodes
	 */
	protected void showReferringNodes(boolean all) {
		// Each selected node is expanded separately. Every element must be a DefaultGraphNode, or
		// the cast in the loop throws.
		for (GraphNode selectedNode : (List<GraphNode>) m_graphView.getSelectedGraphNodes()) {
			showReferringNodesForNode((DefaultGraphNode) selectedNode, all);
		}
	}

	/**
	 * Expand referring nodes for a node
	 * 
	 * @param expandRoot
	 *            the node to expand
	 * @param all
	 *            show all of indirect referring nodes
	 */
	protected void showReferringNodesForNode(DefaultGraphNode expandRoot, boolean all) {
		// A null node, for example a hit that maps to no graph node, is ignored.
		if (expandRoot != null) {
			// -1 is passed when every referring node is wanted. Otherwise the preference caps how
			// many nodes a single expansion adds.
			int maxNodes = all ? -1 : getExpandNoOfNodes();
			m_graphModel.expandReferredNodes(expandRoot, maxNodes);
		}
	}

	/**
	 * Enable and disable controls based on current state of the container.
	 */
	protected void enableDisableControls() {
		boolean connected = getContext().getUtil().isConnected();
		GraphNode selectedNode = m_graphView.getSoleSelectedGraphNode();
		// Short-circuiting keeps isAllReferredNodesExpanded from being called on a null node. It
		// also keeps expansion disabled while disconnected.
		boolean hasSelectedNode = connected && selectedNode != null;
		int selectedNodesCount = m_graphView.getNumberOfSelectedNodes();
		boolean canExpand = hasSelectedNode && !selectedNode.isAllReferredNodesExpanded();
		boolean graphCard = !isShowingMessageCard();
		ITypeInfo typeInfo = getSoleSelectedTypeInfo();
		// Arrays have no source type to open, so the command stays disabled for them.
		m_openSourceCommand.setEnabled(typeInfo != null && !typeInfo.isArray());

		m_cutCommand.setEnabled(connected && selectedNodesCount > 0);
		m_expandReferringNodesCommand.setEnabled(canExpand);
		m_expandAllReferringNodesCommand.setEnabled(canExpand);

		String inspectedType = getInspectorSelectedRefType();
		m_showInstanceGraphCommand.setEnabled(connected && inspectedType != null);
		m_reloadCommand.setEnabled(connected && isInstanceInspectorShowing());
		m_inspectInstanceCommand.setEnabled(connected && inspectedType != null);
		// Opening source from the inspector does not require a connection, only a non-array type
		// name.
		m_openSourceInspectorCommand.setEnabled(inspectedType != null && !MethodToolkit.isDescOrRefArray(inspectedType));

		// View-only commands depend on the graph card being shown, not on the connection state.
		m_zoomInCommand.setEnabled(graphCard);
		m_zoomFitCommand.setEnabled(graphCard);
		m_zoomOriginalCommand.setEnabled(graphCard);
		m_zoomOutCommand.setEnabled(graphCard);
		// Zooming to the selection also needs at least one selected node.
		m_zoomSelectedCommand.setEnabled(graphCard && selectedNodesCount > 0);
		m_relayoutCommand.setEnabled(graphCard);
		m_birdsEyeGraphViewCommand.setEnabled(graphCard);
		m_exportCommand.setEnabled(graphCard);
		m_printCommand.setEnabled(graphCard);

		// The status bar is optional. It is only refreshed when one has been set.
		if (m_statusBar != null) {
			m_statusBar.updateStatusBar();
		}
	}

	/**
	 * Returns the manager of this containers actions.
	 * 
	 * @return the action manager
	 */
	protected ActionManager getActionManager() {
		return m_actionManager;
	}

	/**
	 * Gets the instance graph node inspector for presenting runtime data.
	 * 
	 * @return the instance graph node inspector
	 */
	protected abstract GraphNodeInspectPanel getGraphNodeInspector();
}
