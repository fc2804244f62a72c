package com.lansatra.memleak.value;

import com.lansatra.memleak.IInstanceReferrers;
import com.lansatra.memleak.IObjectInfo;
import com.lansatra.memleak.IStaticField;
import com.lansatra.memleak.IThreadRoot;

/**
 * Simple implementation that holds the direct referrers to an instance.
 */
public class InstanceReferrers implements IInstanceReferrers {

    private final IObjectInfo instances[];

    private final IStaticField staticFields[];

    private final IThreadRoot threadRoots[];

    /**
     * A count only; global handles are not represented as objects.
     */
    private final int globalHandles;

    private final IObjectInfo targetInfo;

    /**
     * Constructor.
     * @param targetInfo the target object information.
     * @param instances all the object referrers.
     * @param staticFields all the static field referrers.
     * @param threadRoots all the thread root referrers.
     * @param globalHandles number of global handles.
     */
    public InstanceReferrers(IObjectInfo targetInfo, IObjectInfo[] instances, IStaticField[] staticFields,
            IThreadRoot[] threadRoots, int globalHandles) {
        this.targetInfo = targetInfo;
        // The arrays are stored without copying and returned as they are, so changes show through
        // both ways.
        this.instances = instances;
        this.staticFields = staticFields;
        this.threadRoots = threadRoots;
        this.globalHandles = globalHandles;
    }

    /**
     * {@inheritDoc}
     */
    public IObjectInfo getTargetObjectInfo() {
        return targetInfo;
    }

    /**
     * {@inheritDoc}
     */
    public IObjectInfo[] getInstances() {
        return instances;
    }

    /**
     * {@inheritDoc}
     */
    public IStaticField[] getStaticFields() {
        return staticFields;
    }

    /**
     * {@inheritDoc}
     */
    public IThreadRoot[] getThreadRoots() {
        return threadRoots;
    }

    /**
     * {@inheritDoc}
     */
    public int getGlobalHandles() {
        return globalHandles;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Null arrays would make this throw NullPointerException.
        return "InstanceReferrers[instances=" + instances.length + ", staticFields=" + staticFields.length
                + ", threadRoots=" + threadRoots.length + ", globalHandles=" + globalHandles + ", targetInfo="
                + targetInfo + "]";
    }

}
