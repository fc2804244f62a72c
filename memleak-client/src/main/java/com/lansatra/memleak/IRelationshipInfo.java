/*
 * One found relationship: the source object and its keep-alive size.
 */
package com.lansatra.memleak;

public interface IRelationshipInfo {
    IRelationshipInfo[] EMPTY_ARRAY = new IRelationshipInfo[0];

    IObjectInfo getFromInfo();

    /**
     * @return Keep alive size
     */
    long getKeepAliveSizeOf();
}
