package com.lansatra.memleak.util;

import com.lansatra.memleak.IMethodInfo;

/**
 * Marker interface indicating that the callee has a method-ID that can be resolved to an actual IMethodInfo.
 *
 */
public interface IMethodInfoHolder {
  /**
   * Resolves the held method ID to its info.
   */
  IMethodInfo getMethodInfo();
}
