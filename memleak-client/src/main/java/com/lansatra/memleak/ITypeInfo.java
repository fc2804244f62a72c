/*
 * Read-only summary of one type's instance count, total size and growth rate.
 */
package com.lansatra.memleak;

public interface ITypeInfo {
  public String getTypeName();

  public float getGrowthRate();

  public int getNumberOfInstances();

  public long getSizeOfInstances();

  public boolean isArray();
}
