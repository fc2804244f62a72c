package com.lansatra.memleak.util;

import com.lansatra.memleak.IObjectInfo;

/**
 * Marker interface indicating that the implementing class has a reference to an
 * {@link IObjectInfo}, even though it might not have the exact class of that
 * object available.
 * 
 *
 */
public interface IObjectInfoHolder {
  /**
   * The object's class may not be resolved yet.
   */
  IObjectInfo getObjectInfo();
}
