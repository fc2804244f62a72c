package com.lansatra.memleak.graph.model;

import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.IPointToTypeInfo;
import com.lansatra.memleak.ITypeInfo;
import com.lansatra.memleak.Policy;
import com.lansatra.memleak.model_impl.MemleakModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The type graph: which types hold references to a type, filled from
 * {@link com.lansatra.memleak.IMemLeak#getTypesPointingTo(String, Policy)}. An edge counts the
 * instances of the referring type that point to the referred type.
 */
public class TypeGraphModel extends AbstractGraphModel {

	/**
	 * A type in the type graph
	 */
	public static class TypeNode extends DefaultGraphNode {
		private final ITypeInfo m_typeInfo;

		public TypeNode(ITypeInfo typeInfo) {
			super(typeInfo.getTypeName(), typeInfo.getTypeName());
			m_typeInfo = typeInfo;
		}

		public ITypeInfo getTypeInfo() {
			return m_typeInfo;
		}
	}

	/**
	 * What a graph knows of a type besides the type it started on: its name
	 */
	public static class NamedTypeInfo implements ITypeInfo {
		private final String m_name;

		public NamedTypeInfo(String name) {
			m_name = name;
		}

		public String getTypeName() {
			return m_name;
		}

		public float getGrowthRate() {
			return 0;
		}

		public int getNumberOfInstances() {
			return 0;
		}

		public long getSizeOfInstances() {
			return 0;
		}

		public boolean isArray() {
			return m_name.startsWith("[");
		}
	}

	public TypeGraphModel(MemleakModel memleakModel) {
		super(memleakModel);
	}

	/**
	 * Starts a new graph on <code>type</code> and adds the types referring to it.
	 */
	public void showGraphFor(ITypeInfo type, int expandNodes) {
		setRoot(new TypeNode(type), expandNodes);
	}

	protected List<Referrer> fetchReferrers(DefaultGraphNode node) throws Exception {
		IPointToTypeInfo[] infos = getMemLeak().getTypesPointingTo(node.getTypeName(), Policy.SOMETHING);
		// One entry per class of that name (one per class loader); their referrers are joined by name.
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (IPointToTypeInfo info : infos) {
			IClassInfo[] referrers = info.getReferrers();
			for (int i = 0; i < referrers.length; i++) {
				String name = referrers[i].getName();
				Integer old = counts.get(name);
				counts.put(name, (old == null ? 0 : old) + info.getNumInstancesFor(i));
			}
		}
		List<Referrer> result = new ArrayList<Referrer>();
		for (Map.Entry<String, Integer> e : counts.entrySet()) {
			result.add(new Referrer(new TypeNode(new NamedTypeInfo(e.getKey())), e.getValue()));
		}
		// The types holding the most references come first, so a limited expansion shows them.
		Collections.sort(result, new Comparator<Referrer>() {
			public int compare(Referrer a, Referrer b) {
				return b.m_count - a.m_count;
			}
		});
		return result;
	}
}
