package com.lansatra.memleak.util;

import com.lansatra.memleak.INamedType;

/**
 * Mixin interface indicating that the implementing class "contains" a resolved
 * {@link INamedType}.
 *
 */
public interface INamedTypeHolder {
  /**
   * Returns the type that has already been resolved.
   */
  INamedType getType();
}
