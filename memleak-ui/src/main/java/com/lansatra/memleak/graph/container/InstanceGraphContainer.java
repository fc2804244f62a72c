package com.lansatra.memleak.graph.container;

import com.lansatra.mc.memleak.ui.Messages;
import com.lansatra.memleak.ITypeInfo;
import com.lansatra.memleak.graph.model.GraphNode;
import com.lansatra.memleak.graph.model.InstanceGraphModel;
import com.lansatra.memleak.graph.model.TypeGraphModel;
import com.lansatra.memleak.inspect.GraphNodeInspectPanel;
import com.lansatra.memleak.model_impl.MemleakModel;
import com.lansatra.memleak.model_impl.NodeInInstanceGraph;
import com.lansatra.memleak.swingutils.xmlactions.ActionManager;

import java.util.Collections;

import javax.swing.JPopupMenu;

/**
 * The instance graph: which objects hold an object, back to the static fields and threads holding
 * them.
 */
public class InstanceGraphContainer extends AbstractGraphContainer {

	private static final long serialVersionUID = 4506046414096785553L;

	// Set by initInspector, which runs from the super constructor: no initializer here.
	private GraphNodeInspectPanel m_inspector;

	public InstanceGraphContainer(MemleakModel memleakModel, ActionManager actionManager) {
		super(memleakModel, new InstanceGraphModel(memleakModel), actionManager);
	}

	/**
	 * Starts a new graph on the object <code>objectId</code> of type <code>typeName</code>,
	 * showing the objects referring to it.
	 */
	public void showReferringInstancesFor(String typeName, int objectId) {
		m_inspector.showEmptyCard();
		((InstanceGraphModel) getGraphModel()).showGraphFor(typeName, objectId, getExpandNoOfNodes());
		showCard(GRAPH_CARD);
		getGraphView().setSelectedGraphNodes(Collections.singletonList(getRootNode()));
		fitContent();
	}

	/**
	 * @return the object the graph started on, null if there is no graph
	 */
	public NodeInInstanceGraph getRootNode() {
		return ((InstanceGraphModel) getGraphModel()).getRootNode();
	}

	protected JPopupMenu createPopupMenu() {
		return getActionManager().getUIFactory().createPopup("instance-graph-popup");
	}

	protected String getEmptyMessage() {
		return Messages.InstanceGraph_EMPTY;
	}

	protected void initInspector() {
		m_inspector = new GraphNodeInspectPanel(getMemleakModel(), Messages.InstanceGraph_INSPECTOR_EMPTY);
		m_inspector.setPopup(getActionManager().getUIFactory().createPopup("inspector-popup"));
	}

	protected GraphNodeInspectPanel getGraphNodeInspector() {
		return m_inspector;
	}

	/**
	 * Shows the fields of an object node; a root has none.
	 */
	protected void showInspectorForNode(GraphNode node) {
		if (node instanceof NodeInInstanceGraph && !((NodeInInstanceGraph) node).isRoot()) {
			m_inspector.showInstanceNode(node.getTypeName(), ((NodeInInstanceGraph) node).getObjectId());
		} else {
			m_inspector.showEmptyCard();
			enableDisableControls();
		}
	}

	protected void doRestartGraphOnSelectedNode() {
		GraphNode node = getGraphView().getSoleSelectedGraphNode();
		if (node instanceof NodeInInstanceGraph && !((NodeInInstanceGraph) node).isRoot()) {
			showReferringInstancesFor(node.getTypeName(), ((NodeInInstanceGraph) node).getObjectId());
		}
	}

	protected String getSelectedType() {
		GraphNode node = getGraphView().getSoleSelectedGraphNode();
		return node == null ? null : node.getTypeName();
	}

	protected ITypeInfo getSoleSelectedTypeInfo() {
		String type = getSelectedType();
		return type == null ? null : new TypeGraphModel.NamedTypeInfo(type);
	}
}
