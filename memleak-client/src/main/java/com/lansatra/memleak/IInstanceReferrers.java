/*
 * Referrers of a target object: instances, static fields, thread roots, global handle count.
 */
package com.lansatra.memleak;

public interface IInstanceReferrers {
    IInstanceReferrers[] EMPTY_ARRAY = new IInstanceReferrers[0];

    IObjectInfo getTargetObjectInfo();

    IObjectInfo[] getInstances();

    IStaticField[] getStaticFields();

    IThreadRoot[] getThreadRoots();

    int getGlobalHandles();
}
