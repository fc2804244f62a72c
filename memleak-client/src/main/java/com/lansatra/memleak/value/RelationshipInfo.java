package com.lansatra.memleak.value;

import com.lansatra.memleak.IObjectInfo;
import com.lansatra.memleak.IRelationshipInfo;
import com.lansatra.memleak.util.IObjectInfoHolder;

/** Default implementation of {@link IRelationshipInfo}.
 * <p><b>NOTE:</b> Code loaded by the memleak packet must take care not to 
 * use any jdk dependent class.
 * 
 */
public class RelationshipInfo implements IRelationshipInfo, IObjectInfoHolder {

	private final IObjectInfo fromInfo;
	private final long keepAliveSizeOf;

	/**
	 * keepalive_size is stored as given and is not checked.
	 */
	public RelationshipInfo(IObjectInfo fromInfo, long keepalive_size) {
		this.fromInfo = fromInfo;
		this.keepAliveSizeOf = keepalive_size;
	}

	/** @see com.lansatra.memleak.IRelationshipInfo#getFromInfo() */
	public IObjectInfo getFromInfo() {
		return fromInfo;
	}

	public IObjectInfo getObjectInfo() {
		// Returns the same object as getFromInfo(), which is what IObjectInfoHolder users get.
		return fromInfo;
	}

	/** @see com.lansatra.memleak.IRelationshipInfo#getKeepAliveSizeOf() */
	public long getKeepAliveSizeOf() {
		return keepAliveSizeOf;
	}

	/** @see java.lang.Object#toString() */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("RelationshipInfo[fromInfo=");
		buf.append(fromInfo);
		buf.append(", keepAliveSizeOf=");
		buf.append(keepAliveSizeOf);
		buf.append("]");
		return buf.toString();
	}
}
