package com.lansatra.memleak.util;

/**
 * Interface telling the data-factory that it should allow a "change-once"
 * set-up for certain values. This is a modify-once interface since all values
 * should be static after they've been set once.
 *
 */
public interface IModifyOnce {
  /**
   * Set the value for the provided property, and indicate whether it actually
   * overrode the former value. If overriding is not supported nothing is done.
   *
   * @param property The property to set new value for.
   * @param val The new value for the property.
   * @return Whether the property was changed or not.
   */
  boolean overrideDefault(final ValueProperty property, final Object val);
}
