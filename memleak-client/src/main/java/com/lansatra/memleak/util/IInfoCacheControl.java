package com.lansatra.memleak.util;

import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.IClassRef;
import com.lansatra.memleak.IObjectInfo;
import com.lansatra.memleak.IObjectSpecifier;
import com.lansatra.memleak.ITypeHeapInfo;

/**
 * Interface intended granting control over various kinds of cached data to a
 * client.
 * 
 */
public interface IInfoCacheControl {

  /**
   * Get the object specifier for the provided object-ID, or null if the object
   * is discarded.
   * 
   * @param objectID
   *          Object ID to get object specifier for.
   * @return The object specifier, or null if discarded.
   */
  IObjectSpecifier getObjectSpec(final int objectID);
  
  /**
   * Get object information for the provided object ID.
   * 
   * @param objectID Object ID of the object to get info for.
   * @return The object info for the provided object ID.
   */
  IObjectInfo getObjectInfo(final int objectID);
  
  /**
   * Get object information for the provided object spec.
   * 
   * @param objectSpec Object specifier for object to get info for.
   * @return The object info for the provided object specifier.
   */
  IObjectInfo getObjectInfo(final IObjectSpecifier objectSpec);
  
  /**
   * Get a class-reference for the class with the provided class ID.
   * 
   * @param classID Class ID of the class to get a reference for.
   * @return The class reference for the provided class ID.
   */
  IClassRef getClassRef(final int classID);

  /**
   * Get full class info for the provided class ID.   
   * 
   * @param classID Class ID of the class to get info for.
   * @return The class info for the provided class ID.
   */
  IClassInfo getClassInfo(final int classID);
  
  /**
   * Clear objects with the provided IDs from the cache. Passing in no IDs will
   * clear all object entries.
   * 
   * @param objectIDs
   *          IDs of objects to clear.
   */
  void clearObjects(final int... objectIDs);

  /**
   * Clear classes with the provided IDs from the cache. Passing in no IDs will
   * clear all class entries.
   * 
   * @param classIDs
   *          IDs of classes to clear.
   */
  void clearClasses(final int... classIDs);

  /**
   * Clear everything from the caches.
   */
  void clearAll();
  
  /**
   * Return the ITypeHeapInfo for the provided class-ID as currently stored in
   * the cache. Useful if you want to see what the value was at the last time it
   * was requested, most notably the discarded data may be of interest.
   * 
   * @param classInfo
   *          The info of the class to get heap-info for.
   * @return The most recent type-heap information for the provided class ID.
   */
  ITypeHeapInfo<IClassInfo> getLastTypeHeapInfo(final IClassInfo classInfo);
}
