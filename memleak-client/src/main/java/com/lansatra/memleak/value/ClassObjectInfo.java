package com.lansatra.memleak.value;

import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.IClassObjectInfo;

/**
 * SPI implementation of the class object metadata.
 */
public class ClassObjectInfo extends ObjectInfo implements IClassObjectInfo {

    /**
     * The class this java/lang/Class instance stands for, which differs from the object's own
     * class info.
     */
    private final ClassInfo peerClassInfo;

    /**
     * Constructor.
     * @param objectID the object ID of this class object.
     * @param jlcClassInfo the class information of java/lang/Class.
     * @param peerClassInfo the class information of the peer class.
     */
    public ClassObjectInfo(int objectID, ClassInfo jlcClassInfo, ClassInfo peerClassInfo) {
        // The object's class is java/lang/Class itself, not the peer.
        super(objectID, jlcClassInfo);
        this.peerClassInfo = peerClassInfo;
    }

    /**
     * {@inheritDoc}
     */
    public IClassInfo getPeerClassInfo() {
        return peerClassInfo;
    }
}
