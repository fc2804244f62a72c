/*
 * Pairs one from-instance object id with its keep-alive size; MemLeak's relationship parser builds
 * one for each id it reads before the -1 terminator.
 */
package com.lansatra.memleak;

public class RelationshipInfo {
	
	public RelationshipInfo(int fromId, long keepAliveSize) {
		this.fromId = fromId;
		this.keepAliveSizeOf = keepAliveSize;
	}

	public int getFromId() {
		return fromId;
	}

	public long getKeepAliveSizeOf() {
		return keepAliveSizeOf;
	}
	
	/**
	 * Only the size can be replaced; the object id stays as given to the constructor.
	 */
	public void setKeepAliveSizeOf(long size) {
		keepAliveSizeOf = size;
	}
	
	public String toString(){
		return "RelationshipInfo[fromId="+fromId+", keepAliveSizeOf="+keepAliveSizeOf+"]";
	}
	
	private int fromId;
	private long keepAliveSizeOf;

}
