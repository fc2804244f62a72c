package com.lansatra.memleak;

/**
 * InstanceReferrers represents the references to a set of objects. They can be referenced by other
 * objects, static fields, threads and global handles.
 * 
 * 
 */
public class InstanceReferrers {

  private ObjectInfo[] instances;

  private StaticField[] staticFields;

  private ThreadRoot[] threadRoots;

  private int globalHandles;

  /**
   * Stores the arrays as given, without copying. toString requires all three arrays to be
   * non-null.
   */
  public InstanceReferrers(ObjectInfo[] ois, StaticField[] staticFields,
      ThreadRoot[] threadRoots, int globalHandles) {
    instances = ois;
    this.staticFields = staticFields;
    this.threadRoots = threadRoots;
    this.globalHandles = globalHandles;
  }

  public ObjectInfo[] getInstances() {
    return instances;
  }

  public StaticField[] getStaticFields() {
    return staticFields;
  }

  public ThreadRoot[] getThreadRoots() {
    return threadRoots;
  }

  /**
   * A count of global handles only, not the handle objects themselves.
   */
  public int getGlobalHandles() {
    return globalHandles;
  }

  public String toString() {
    return "InstanceReferrers[" + "instances=" + instances.length
        + ", staticFields=" + staticFields.length + ", threadRoots="
        + threadRoots.length + ", globalHandles=" + globalHandles + ']';
  }
}
