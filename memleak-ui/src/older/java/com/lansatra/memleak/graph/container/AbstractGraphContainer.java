/*
 * Provides the shared Swing frame for the memory-leak graph views. A vertical split pane holds a
 * card panel over a node inspector. The card panel shows either a centred message or the graph
 * view with an overview panel on its right. The constructor creates and registers the action
 * commands, builds the GUI, then subscribes to graph-view, inspector-selection, session and
 * preference events; removeNotify undoes those subscriptions. Almost every state change funnels
 * into enableDisableControls, which recomputes which commands are enabled. Subclasses supply the
 * popup menu, empty-state message, inspector, selected type and restart behaviour.
 */
package com.lansatra.memleak.graph.container;

import com.lansatra.mc.memleak.ui.MemleakPlugin;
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
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

import y.A.X;

/**
 * Abstract class for all graph views.
 */
public abstract class AbstractGraphContainer extends JPanel implements AnimatedPanelI, GraphViewListener, GraphNodeInspectorSelectionListener,
                                                                       SessionEventListener, IPropertyChangeListener {

    /**
     * Created in initGraphViewPanel during initGUI; zoom, layout, selection and count queries in
     * this class all delegate to it.
     */
    private GraphView m_graphView;
    private MemleakModel m_memleakModel;
    private AbstractGraphModel m_graphModel;
    private JSplitPane m_customPaneSplitter;
    /**
     * Card names registered with m_cardLayout in initGUI; showCard compares against MESSAGE_CARD
     * to keep m_isShowingMessageCard in step.
     */
    protected final static String MESSAGE_CARD = "message";
    protected final static String GRAPH_CARD = "graph";
    private CardLayout m_cardLayout;
    /**
     * Kept equal to "the message card is on top" by showCard; enableDisableControls enables the
     * view commands only when this is false.
     */
    protected boolean m_isShowingMessageCard;
    private JPanel m_cards;
    private JPanel m_overviewPanel;
    /**
     * Last visibility requested through setControlsVisible; the birds-eye command toggles it, so
     * it is the source of truth for the next toggle.
     */
    private boolean m_overviewPanelVisible;
    private GraphOverviewHandler m_overviewHandler;
    private GraphContainerStatusBar m_statusBar;
    /**
     * Guards the one-time first-display setup in the ancestor listener so it runs only on the
     * first time the panel gets an ancestor.
     */
    private boolean m_everDisplayed = false;

    /**
     * Supplied by the caller and used in initActions, so it must be assigned before initActions
     * runs.
     */
    private ActionManager m_actionManager;

    //Actions
    protected ActionCommand m_exportCommand;
    protected ActionCommand m_printCommand;
    protected ActionCommand m_cutCommand;
    protected ActionCommand m_zoomInCommand;
    protected ActionCommand m_zoomOutCommand;
    protected ActionCommand m_zoomSelectedCommand;
    protected ActionCommand m_zoomOriginalCommand;
    protected ActionCommand m_zoomFitCommand;
    protected ActionCommand m_birdsEyeGraphViewCommand;
    protected ActionCommand m_relayoutCommand;
    protected ActionCommand m_startNewGraphCommand;
    protected ActionCommand m_expandReferringNodesCommand;
    protected ActionCommand m_expandAllReferringNodesCommand;
    protected ActionCommand m_inspectInstanceCommand;
    protected ActionCommand m_listInstancesCommand;
    protected ActionCommand m_showInstanceGraphCommand;
    protected ActionCommand m_showAllocationStackTraceCommand;
    protected ActionCommand m_closeAction;
    protected ActionCommand m_reloadCommand;

    /**
     * The order matters: m_actionManager must be set before initActions, which registers with it.
     * Commands must exist before initGUI, so a subclass's createPopupMenu can already reference
     * the command fields. initGUI must run before the listener registration and
     * setControlsVisible, which use m_graphView and m_overviewPanel.
     */
    protected AbstractGraphContainer(MemleakModel memleakModel,
                                     AbstractGraphModel graphModel,
                                     ActionManager actionManager) {
        m_memleakModel = memleakModel;
        m_graphModel = graphModel;
        m_actionManager = actionManager;
        initActions();
        initGUI();
        // Needs m_graphView, which only exists after initGUI; removed again in removeNotify.
        m_graphView.addGraphViewListener(this);
        // Starts with the overview panel hidden, so m_overviewPanelVisible begins as false and the
        // first birds-eye toggle shows it.
        setControlsVisible(false);
        // Both registrations are paired with removals in removeNotify.
        getContext().getSessionEventManager().addListener(this);
        MemleakPlugin.getPrefs().addPropertyChangeListener(this);
        addAncestorListener(new AncestorListener() {

            public void ancestorAdded(AncestorEvent event) {
                if (!m_everDisplayed) {
                    // The proportional divider location is computed from the split pane's current
                    // size, so it is applied here when the panel first gets an ancestor rather
                    // than in initGUI. With 0.7, the cards get about 70% of the height and the
                    // inspector the rest.
                    m_customPaneSplitter.setDividerLocation(.7); //this is set the first time it's shown 
                    m_everDisplayed = true;
                    // Deferring with invokeLater lets events already queued, such as the layout
                    // pass, run first, so fitContent works against the view's real size.
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            fitContent(); //set graph view to fit content by default once the UI is shown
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
     * Clear both state and GUI components of the view
     */
    public void clear() {
        // Tears down the model first, then the view that renders it. The inspector is reset only
        // when the subclass has one. The panel ends on the message card.
        m_graphModel.destroy();
        m_graphView.clear();
        if (getGraphNodeInspector() != null) {
            getGraphNodeInspector().showEmptyCard();
        }
        showCard(MESSAGE_CARD);
    }

    /**
     * Swing calls this when the panel leaves a displayable hierarchy. It clears the content and
     * removes every listener added in the constructor and initGUI, and super.removeNotify runs
     * last.
     */
    public void removeNotify() {
        clear();
        m_graphView.removeGraphViewListener();
        getGraphNodeInspector().removeSelectionListener(this);
        getContext().getSessionEventManager().removeListener(this);
        MemleakPlugin.getPrefs().removePropertyChangeListener(this);
        super.removeNotify();
    }

    /**
     * Ignored while disconnected. Button 1 expands the referring nodes of the hit node, limited to
     * the preference count. Button 3 opens the inspector for the sole selected node rather than
     * the hit node. Other buttons do nothing. The mapped graph node must be a DefaultGraphNode, or
     * the cast fails.
     */
    public void nodeHit(X node, int button) {
        if (!getContext().getUtil().isConnected()) {
            return;
        }
        switch (button) {
        case MouseEvent.BUTTON1:
            showReferringNodesForNode((DefaultGraphNode)m_graphView.getGraphNode(node), false);
            break;
        case MouseEvent.BUTTON3:
            showInspectorForSelectedNode();
            break;
        }
    }

    public void stateChanged() {
        enableDisableControls();
    }

    public void propertyChange(PropertyChangeEvent event) {
        // Only preference-store events are handled. Each recognised key makes the view re-read the
        // current preference value through the matching getter instead of using the event's new
        // value, and unknown keys are ignored.
        if (event.getSource().equals(MemleakPlugin.getPrefs())) {
            String s = event.getProperty();
            if (s.equals("GraphAnimateLayout")) {
                getGraphView().setAnimatedLayout(getAnimatedGraphLayout());
            } else if (s.equals("GraphCenterAtExpand")) {
                getGraphView().setSelectedNodeAtCenter(getSelectedNodeAtCenter());
            } else if (s.equals("GraphShowPackageName")) {
                getGraphView().setShowPackageNames(getShowPackageNames());
            }
        }
    }

    public void sessionEvent(SessionEvent sessionEvent) {
        // Disconnect and connection-lost events refresh the command states; all other types are
        // ignored.
        if (sessionEvent.getEventType() == SessionEvent.DISCONNECTED
                || sessionEvent.getEventType() == SessionEvent.CONNECTION_LOST) {
            enableDisableControls();
        }
    }

    /**
     * Read at view creation in initGraphViewPanel and again whenever the GraphShowPackageName
     * preference changes.
     */
    protected boolean getShowPackageNames() {
        return MemleakPlugin.getPrefs().getBoolean("GraphShowPackageName");
    }

    public void selectionValueChanged() {
        enableDisableControls();
    }

    /**
     * A double-click on an inspector row takes the same path as the show-instance-graph command by
     * calling its execute directly.
     */
    public void rowDoubleClicked(int row) {
        m_showInstanceGraphCommand.execute();
    }

    /**
     * Callback from AnimatedPanelI; setControlsVisible passes this container to AnimatedPanel,
     * which drives the overview panel's visibility through it.
     */
    public void doSetVisible(boolean vis) {
        m_overviewPanel.setVisible(vis);
    }

    protected abstract void doRestartGraphOnSelectedNode();

    /**
     * Limit used for a single expansion step in showReferringNodesForNode; expand-all passes -1
     * instead of this value.
     */
    public int getExpandNoOfNodes() {
        return MemleakPlugin.getPrefs().getInt("GraphExpandNumNodes");
    }
    
    /**
     * Fetches the number of nodes in the underlying data model
     * of this graph container.
     * @return the number of nodes in the containers data model
     */
    public int getNodeCount() {
        return m_graphView.getNodeCount();
    }
    
    /**
     * Fetches the number of edges in the underlying data model
     * of this graph container.
     * @return the number of edges in the containers data model.
     */
    public int getEdgeCount() {
        return m_graphView.getEdgeCount();
    }
    
    /**
     * Set layout on graph view
     * 
     * @param layoutName name of layout
     */
    public void setCurrentLayout(String layoutName) {
        m_graphView.setCurrentLayout(layoutName);
    }

    /**
     * Re-layout graph
     */
    public void layoutGraph() {
        // Re-layout can change what is selected or shown, so command states are refreshed
        // afterwards.
        m_graphView.layoutGraph();
        enableDisableControls();
    }

    /**
     * Do a partial layout on the graph starting from the selected nodes
     * 
     * @param selected selected nodes
     * @param node node on which layout should be centered
     */
    public void partialLayoutGraph(List selected, X node) {
        // Unlike layoutGraph, this does not refresh command states.
        m_graphView.layoutGraph(selected, node);
    }

    protected boolean getAnimatedGraphLayout() {
        return MemleakPlugin.getPrefs().getBoolean("GraphAnimateLayout");
    }

    /**
     * Set whether graph layout should be animated or not
     * 
     * @param animatedGraphLayout
     */
    public void setAnimatedGraphLayout(boolean animatedGraphLayout) {
        m_graphView.setAnimatedLayout(animatedGraphLayout);
    }

    protected boolean getSelectedNodeAtCenter() {
        return MemleakPlugin.getPrefs().getBoolean("GraphCenterAtExpand");
    }

    /**
     * Set whether clicked node should be at center in the view (if not there will be no attempt at center).
     * 
     * @param selectedNodeAtCenter
     */
    public void setSelectedNodeAtCenter(boolean selectedNodeAtCenter) {
        m_graphView.setSelectedNodeAtCenter(selectedNodeAtCenter);
    }

    public boolean isSelectedNodeAtCenter() {
        return m_graphView.isSelectedNodeAtCenter();
    }

    public double getZoom() {
        return m_graphView.getZoom();
    }

    /**
     * Set zoom factor of graph view
     * 
     * @param zoom
     */
    public void setZoom(double zoom) {
        // The zoom-in and zoom-out commands pass 1.25 and 0.8, which are reciprocals (1.25 × 0.8 =
        // 1).
        m_graphView.setZoom(zoom);
        enableDisableControls();
    }

    /**
     * Zoom selected area in graph view
     * 
     */
    public void zoomSelectedArea() {
        m_graphView.zoomSelectedArea();
        enableDisableControls();
    }

    /**
     * Reset zoom to default
     * 
     */
    public void resetZoom() {
        m_graphView.resetZoom();
        enableDisableControls();
    }

    /**
     * Fit content in view
     * 
     */
    public void fitContent() {
        m_graphView.fitContent();
        enableDisableControls();
    }

    protected final MemleakAppContext getContext() {
        return m_memleakModel.getContext();
    }

    protected MemleakModel getMemleakModel() {
        return m_memleakModel;
    }

    protected AbstractGraphModel getGraphModel() {
        return m_graphModel;
    }

    protected GraphView getGraphView() {
        return m_graphView;
    }

    /**
     * Each command is an anonymous ActionCommand identified by its id string. Every command
     * created here is registered with the action manager at the end of the method.
     * enableDisableControls later sets their enabled flags.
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

            // Toggles by inverting the stored flag, so it depends on setControlsVisible always
            // updating m_overviewPanelVisible.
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

            // When the inspector has an instance row selected, that instance is shown in the
            // instance graph and inspected there. Otherwise the sole selected graph node is
            // inspected.
            public void execute() {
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
        // Seventeen commands are registered, matching the seventeen created above.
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

    }

    private void initGUI() {
        setLayout(new BorderLayout());

        m_cardLayout = new CardLayout();
        m_cards = new JPanel(m_cardLayout);

        // The message card's text comes from the subclass through getEmptyMessage, called during
        // construction.
        m_cards.add(new JLabel(getEmptyMessage(), SwingConstants.CENTER), MESSAGE_CARD);
        JPanel graphViewPanel = initGraphViewPanel();

        m_overviewPanel = new JPanel(new VerticalLayout(0, 3));
        // The overview handler gets a fixed preferred size of 120 by 150 and sits on the east side
        // of the graph card.
        m_overviewPanel.add(m_overviewHandler = new GraphOverviewHandler(this, m_graphView));
        m_overviewHandler.setPreferredSize(new Dimension(120, 150));
        JPanel graphPanel = new JPanel(new BorderLayout());
        graphPanel.add(graphViewPanel, BorderLayout.CENTER);
        graphPanel.add(m_overviewPanel, BorderLayout.EAST);
        m_cards.add(graphPanel, GRAPH_CARD);
        // initInspector is called from this superclass constructor, so subclass field initialisers
        // have not run yet. It must leave getGraphNodeInspector returning a non-null panel,
        // because the next line uses it directly.
        initInspector();
        getGraphNodeInspector().addSelectionListener(this);
        // The cards go on top and the inspector at the bottom. The divider position is set later
        // in the ancestor listener.
        m_customPaneSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        m_customPaneSplitter.setOneTouchExpandable(true);
        m_customPaneSplitter.setTopComponent(m_cards);
        m_customPaneSplitter.setBottomComponent(getGraphNodeInspector());
        add(m_customPaneSplitter, BorderLayout.CENTER);
        // Every container starts on the message card until a subclass switches to GRAPH_CARD.
        showCard(MESSAGE_CARD);
    }

    private JPanel initGraphViewPanel() {
        JPanel graphViewPanel = new JPanel(new BorderLayout());
        m_graphView = new GraphView(m_graphModel);
        // createPopupMenu is called twice, so the node popup and the selection popup are separate
        // JPopupMenu instances.
        m_graphView.setNodePopup(createPopupMenu());
        m_graphView.setSelectionPopup(createPopupMenu());
        // The initial view settings come from the preferences; propertyChange keeps them in sync
        // afterwards.
        m_graphView.setShowPackageNames(getShowPackageNames());
        m_graphView.setAnimatedLayout(getAnimatedGraphLayout());
        m_graphView.setSelectedNodeAtCenter(getSelectedNodeAtCenter());
        graphViewPanel.add(m_graphView, BorderLayout.CENTER);
        return graphViewPanel;
    }

    protected abstract JPopupMenu createPopupMenu();

    /**
     * Only switches the card and updates the flag; callers that want command states to follow must
     * call enableDisableControls themselves.
     */
    protected void showCard(String name) {
        m_cardLayout.show(m_cards, name);
        m_isShowingMessageCard = name.equals(MESSAGE_CARD);
    }

    public boolean isShowingMessageCard() {
        return m_isShowingMessageCard;
    }

    protected abstract String getEmptyMessage();

    protected abstract void initInspector();

    private void refreshInspectedData() {
        getGraphNodeInspector().refresh();
    }

    protected void setControlsVisible(boolean visible) {
        m_overviewPanelVisible = visible;
        // A new AnimatedPanel wraps the overview panel on every call, with this container as its
        // AnimatedPanelI callback.
        AnimatedPanel animatedPanel = new AnimatedPanel(m_overviewPanel, this);
        animatedPanel.setVisibleByAnimation(visible, 2);
    }

    protected boolean isInstanceSelectedInInspector() {
        // With no inspector, this reports no selection instead of failing.
        return getGraphNodeInspector() == null ? false : getGraphNodeInspector().isInstanceSelected();
    }

    protected boolean isInstanceInspectorShowing() {
        return getGraphNodeInspector() == null ? false : !getGraphNodeInspector().isShowingEmptyCard();
    }

    /**
     * Reads the type name and object id of the inspector's selected instance and asks the context
     * to show the instances that refer to it.
     */
    protected void showSelectedInstanceInGraph() {
        String typeName = getGraphNodeInspector().getSelectedInstanceTypeName();
        int objectId = getGraphNodeInspector().getSelectedObjectId();
        getContext().showReferringInstancesFor(typeName, objectId);
    }

    protected void showInspectorForSelectedNode() {
        // Passes whatever getSoleSelectedGraphNode returns; enableDisableControls treats that
        // result as possibly null.
        showInspectorForNode(m_graphView.getSoleSelectedGraphNode());
    }
    
    protected abstract void showInspectorForNode(GraphNode node) ;

    /**
     * Runs showSelectedInstanceInGraph first, then opens the inspector on the root node of the
     * application's instances graph.
     */
    protected void showInspectorForSelectedInstance() {
        showSelectedInstanceInGraph();
        MemleakApp app = getContext().getMemleakApp();
        NodeInInstanceGraph root = app.getInstancesGraph().getRootNode();
        app.getInstancesGraph().showInspectorForNode(root);
    }

    protected void showAllocTracesForSelectedNode() {
        showAllocTracesFor(getSelectedType());
    }

    protected void showAllocTracesFor(String type) {
        // A null type, for example from a subclass with nothing selected, is silently ignored.
        if (type != null) {
            getContext().showAllocationStackTraceFor(getMemleakModel(), type);
        }
    }

    protected abstract String getSelectedType();

    protected void removeSelectedNodes() {
        m_graphModel.remove(m_graphView.getSelectedGraphNodes());
    }

    /**
     * Expands each selected node in turn with the same limit; nodes that are not DefaultGraphNode
     * instances fail the cast.
     */
    protected void showReferringNodes(boolean all) {
        Iterator iter = m_graphView.getSelectedGraphNodes().iterator();
        while (iter.hasNext()) {
            GraphNode node = (GraphNode)iter.next();
            showReferringNodesForNode((DefaultGraphNode)node, all);
        }
    }

    protected void showReferringNodesForNode(DefaultGraphNode node, boolean all) {
        if (node != null) {
            // A limit of -1 is passed for "all". Otherwise the preference value is used; with
            // GraphExpandNumNodes set to 10, the call becomes expandReferredNodes(node, 10). A
            // null node is ignored.
            int numNodes = all ? -1 : getExpandNoOfNodes();
            m_graphModel.expandReferredNodes(node, numNodes);       
        }
    }

    /**
     * Recomputes command states from the connection, the graph selection, the inspector state and
     * the current card. For example, when connected with one node selected whose referrers are all
     * expanded, cut is enabled but both expand commands are disabled. When disconnected, only the
     * view commands can be enabled, and only on the graph card. The start-new-graph and
     * allocation-trace commands are not set here.
     */
    protected void enableDisableControls() {
        boolean isConnected = getContext().getUtil().isConnected();
        GraphNode selectedNode = m_graphView.getSoleSelectedGraphNode();
        boolean single = isConnected && selectedNode != null;
        int nbrOfSelectedNodes = m_graphView.getNumberOfSelectedNodes();
        // selectedNode is dereferenced only when single is true, which already implies it is
        // non-null.
        boolean expandable = single && !selectedNode.isAllReferredNodesExpanded();
        boolean isGraphCard = !isShowingMessageCard();
        m_cutCommand.setEnabled(isConnected && nbrOfSelectedNodes > 0);
        m_expandReferringNodesCommand.setEnabled(expandable);
        m_expandAllReferringNodesCommand.setEnabled(expandable);
        m_showInstanceGraphCommand.setEnabled(isConnected && isInstanceSelectedInInspector());
        m_reloadCommand.setEnabled(isConnected && isInstanceInspectorShowing());
        m_inspectInstanceCommand.setEnabled(isConnected && isInstanceSelectedInInspector());
        
        // The view commands depend only on the graph card being visible, not on the connection.
        m_zoomInCommand.setEnabled(isGraphCard);
        m_zoomFitCommand.setEnabled(isGraphCard);
        m_zoomOriginalCommand.setEnabled(isGraphCard);
        m_zoomOutCommand.setEnabled(isGraphCard);
        m_zoomSelectedCommand.setEnabled(isGraphCard);
        m_relayoutCommand.setEnabled(isGraphCard);
        m_birdsEyeGraphViewCommand.setEnabled(isGraphCard);
        m_exportCommand.setEnabled(isGraphCard);
        m_printCommand.setEnabled(isGraphCard);
        if (m_statusBar != null) {
            m_statusBar.updateStatusBar();
        }
    }

    protected ActionManager getActionManager() {
        return m_actionManager;
    }

    protected abstract GraphNodeInspectPanel getGraphNodeInspector() ;
}
