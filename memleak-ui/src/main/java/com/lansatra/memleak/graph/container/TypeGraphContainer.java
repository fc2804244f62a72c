package com.lansatra.memleak.graph.container;

import com.lansatra.mc.memleak.ui.Messages;
import com.lansatra.memleak.ITypeInfo;
import com.lansatra.memleak.graph.model.AbstractGraphModel;
import com.lansatra.memleak.graph.model.GraphNode;
import com.lansatra.memleak.graph.model.TypeGraphModel;
import com.lansatra.memleak.inspect.GraphNodeInspectPanel;
import com.lansatra.memleak.model_impl.MemleakModel;
import com.lansatra.memleak.swingutils.xmlactions.ActionManager;

import java.util.Collections;

import javax.swing.JPopupMenu;

/**
 * The type graph: which types hold references to a type, and which hold those.
 */
public class TypeGraphContainer extends AbstractGraphContainer {

	private static final long serialVersionUID = -4017434880451573237L;

	// Set by initInspector, which runs from the super constructor: no initializer here.
	private GraphNodeInspectPanel m_inspector;

	public TypeGraphContainer(MemleakModel memleakModel, ActionManager actionManager) {
		super(memleakModel, new TypeGraphModel(memleakModel), actionManager);
	}

	/**
	 * Starts a new graph on <code>type</code> showing the types referring to it.
	 */
	public void showReferringTypesFor(ITypeInfo type) {
		m_inspector.showEmptyCard();
		((TypeGraphModel) getGraphModel()).showGraphFor(type, getExpandNoOfNodes());
		showCard(GRAPH_CARD);
		getGraphView().setSelectedGraphNodes(Collections.singletonList(getGraphModel().getRoot()));
		fitContent();
	}

	protected JPopupMenu createPopupMenu() {
		return getActionManager().getUIFactory().createPopup("type-graph-popup");
	}

	protected String getEmptyMessage() {
		return Messages.TypeGraph_EMPTY;
	}

	protected void initInspector() {
		m_inspector = new GraphNodeInspectPanel(getMemleakModel(), Messages.TypeGraph_INSPECTOR_EMPTY);
		m_inspector.setPopup(getActionManager().getUIFactory().createPopup("inspector-popup"));
	}

	protected GraphNodeInspectPanel getGraphNodeInspector() {
		return m_inspector;
	}

	/**
	 * Lists the instances of the node's type holding the type it refers to in the graph (for the
	 * root: the instances of the root type).
	 */
	protected void showInspectorForNode(GraphNode node) {
		if (node == null) {
			m_inspector.showEmptyCard();
			enableDisableControls();
			return;
		}
		String referred = null;
		if (node != getGraphModel().getRoot()) {
			for (AbstractGraphModel.Edge edge : getGraphModel().getEdges()) {
				if (edge.getFrom() == node && edge.getTo() != node) {
					referred = edge.getTo().getTypeName();
					break;
				}
			}
		}
		m_inspector.showTypeNode(node.getTypeName(), referred);
	}

	protected void doRestartGraphOnSelectedNode() {
		ITypeInfo type = getSoleSelectedTypeInfo();
		if (type != null) {
			showReferringTypesFor(type);
		}
	}

	protected String getSelectedType() {
		GraphNode node = getGraphView().getSoleSelectedGraphNode();
		return node == null ? null : node.getTypeName();
	}

	protected ITypeInfo getSoleSelectedTypeInfo() {
		GraphNode node = getGraphView().getSoleSelectedGraphNode();
		return node instanceof TypeGraphModel.TypeNode ? ((TypeGraphModel.TypeNode) node).getTypeInfo() : null;
	}
}
