package com.lansatra.memleak.util;

import com.lansatra.memleak.IClassInfo;

/**
 * Marker interface indicating that the class can not only get the appropriate class ID, but can actually deliver the class info. 
 *
 */
public interface IClassInfoHolder {
  /**
   * May trigger resolution of the class from its ID.
   */
  IClassInfo getClassInfo();
}
