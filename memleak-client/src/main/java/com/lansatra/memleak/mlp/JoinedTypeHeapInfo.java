/*
 * Sums the heap figures of several per-class heap infos that share one type name into a single
 * named entry. Each add appends the info and adds its count, size and growth rate to the inherited
 * totals. The joined object serves as its own type, resolves by class name, and compares and
 * hashes by name alone.
 */
package com.lansatra.memleak.mlp;

import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.IHeapHistogram;
import com.lansatra.memleak.INamedType;
import com.lansatra.memleak.ITypeHeapInfo;
import com.lansatra.memleak.ITypeResolver;
import com.lansatra.memleak.value.HeapInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class JoinedTypeHeapInfo extends HeapInfo implements INamedType, ITypeHeapInfo<INamedType>, IHeapHistogram {

	private String refType;

	private List<ITypeHeapInfo<IClassInfo>> heapInfos;

	JoinedTypeHeapInfo(String refType, long creationMillis) {
		super(creationMillis);
		assert refType != null;
		this.refType = refType;
		heapInfos = new ArrayList<>();
	}

	/**
	 * Growth rates are summed, not averaged; for example, infos with 3 and 5 instances total 8.
	 * Nothing stops the same info from being added twice, which counts it twice.
	 */
	void add(ITypeHeapInfo<IClassInfo> heapInfo) {
		assert heapInfo != null;
		assert refType.equals(heapInfo.getType().getName());
		heapInfos.add(heapInfo);
		numInstances += heapInfo.getNumberOfInstances();
		size += heapInfo.getSizeOfInstances();
		growthRate += heapInfo.getGrowthRate();
	}

	public String getName() {
		return refType;
	}

	public <T> T select(ITypeResolver<T> resolver) {
		return resolver.withClassName(refType);
	}

	public INamedType getType() {
		return this;
	}

	public Iterator<ITypeHeapInfo<IClassInfo>> iterator() {
		return heapInfos.iterator();
	}

	/**
	 * Returns the backing list itself. Changes made through it do not update the totals.
	 */
	public Collection<ITypeHeapInfo<IClassInfo>> getTypeHeapInfos() {
		return heapInfos;
	}

	public Collection<? extends ITypeHeapInfo<?>> getGroupedTypeHeapInfos() {
		return heapInfos;
	}

	@Override
	public int hashCode() {
		return refType.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		// Only the name is compared; totals and creation time are ignored.
		return this == other
				|| other instanceof JoinedTypeHeapInfo
				&& equals((JoinedTypeHeapInfo) other);
	}

	protected boolean equals(JoinedTypeHeapInfo other) {
		return refType.equals(other.refType);
	}

}
