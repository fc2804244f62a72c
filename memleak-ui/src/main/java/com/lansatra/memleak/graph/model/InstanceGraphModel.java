package com.lansatra.memleak.graph.model;

import com.lansatra.memleak.IInstanceReferrers;
import com.lansatra.memleak.IMethodInfo;
import com.lansatra.memleak.IObjectInfo;
import com.lansatra.memleak.IStaticField;
import com.lansatra.memleak.IThreadRoot;
import com.lansatra.memleak.Policy;
import com.lansatra.memleak.model_impl.MemleakModel;
import com.lansatra.memleak.model_impl.NodeInInstanceGraph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The instance graph: which objects hold an object, back to the roots, filled from
 * {@link com.lansatra.memleak.IMemLeak#getInstancesPointingTo}. Static fields, threads and JNI
 * global handles holding an object are roots.
 */
public class InstanceGraphModel extends AbstractGraphModel {

	public InstanceGraphModel(MemleakModel memleakModel) {
		super(memleakModel);
	}

	/**
	 * Starts a new graph on the object <code>objectId</code> of type <code>typeName</code> and adds
	 * the objects referring to it.
	 */
	public void showGraphFor(String typeName, int objectId, int expandNodes) {
		setRoot(new NodeInInstanceGraph(typeName, objectId), expandNodes);
	}

	public NodeInInstanceGraph getRootNode() {
		return (NodeInInstanceGraph) getRoot();
	}

	protected List<Referrer> fetchReferrers(DefaultGraphNode node) throws Exception {
		IInstanceReferrers referrers = getMemLeak().getInstancesPointingTo((NodeInInstanceGraph) node,
				Policy.NOTHING_CACHED);
		List<Referrer> result = new ArrayList<Referrer>();
		// An object holding several references to the node becomes one edge counting them.
		Map<Integer, Integer> counts = new LinkedHashMap<Integer, Integer>();
		Map<Integer, IObjectInfo> objects = new LinkedHashMap<Integer, IObjectInfo>();
		for (IObjectInfo object : referrers.getInstances()) {
			Integer old = counts.get(object.getObjectId());
			counts.put(object.getObjectId(), old == null ? 1 : old + 1);
			objects.put(object.getObjectId(), object);
		}
		for (IObjectInfo object : objects.values()) {
			result.add(new Referrer(new NodeInInstanceGraph(object.getClassInfo().getName(), object.getObjectId()),
					counts.get(object.getObjectId())));
		}
		for (IStaticField field : referrers.getStaticFields()) {
			String declaring = field.getDeclaringClassInfo() == null ? null : field.getDeclaringClassInfo().getName();
			result.add(new Referrer(new NodeInInstanceGraph("static:" + declaring + "." + field.getName(), declaring,
					"." + field.getName() + " (static)"), 1));
		}
		for (IThreadRoot thread : referrers.getThreadRoots()) {
			IMethodInfo method = thread.getMethodInfo();
			String declaring = method == null || method.getDeclaringClassInfo() == null ? null
					: method.getDeclaringClassInfo().getName();
			String label = "Thread \"" + thread.getThreadName() + "\"";
			if (declaring != null) {
				label = "." + method.getName() + "() in t" + label.substring(1);
			}
			result.add(new Referrer(new NodeInInstanceGraph("thread:" + thread.getThreadName() + ":" + declaring
					+ label, declaring, label), 1));
		}
		if (referrers.getGlobalHandles() > 0) {
			result.add(new Referrer(new NodeInInstanceGraph("jni", null, "JNI global handle"),
					referrers.getGlobalHandles()));
		}
		return result;
	}
}
