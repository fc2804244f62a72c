/*
 * Placeholder class info for cases where no real class data exists, giving fixed answers: ID -1,
 * no fields, no source file, no class object and UNKNOWN_MODIFIERS. Only the name and an optional
 * class-loader object are stored, and createNested builds a chain that alternates with
 * DummyObjectInfo.
 */
package com.lansatra.memleak.util;

import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.IObjectInfo;
import com.lansatra.memleak.IObjectSpecifier;
import com.lansatra.memleak.ITypeResolver;
import com.lansatra.memleak.Policy;

public class DummyClassInfo implements IClassInfo, IDummy {
  private String name;
  private IObjectInfo classLoader;

  /**
   * Each level lowers depth by one and switches type; depth 3 gives a class whose loader object
   * has a class with a null loader, and depth 0 or less gives null.
   */
  public final static DummyClassInfo createNested(String name, int depth) {
    return depth > 0
      ? new DummyClassInfo(name, DummyObjectInfo.createNested(name, depth - 1))
      : null;
  }

  public DummyClassInfo(String name, IObjectInfo classLoader) {
    this.name = name;
    this.classLoader = classLoader;
  }

  /**
   * The spec and the info both return the same stored object, which may be null; the policy is
   * ignored.
   */
  public IObjectSpecifier getClassLoaderSpec() {
    return classLoader;
  }

  public IObjectInfo getClassLoaderInfo(Policy policy) {
    return classLoader;
  }

  public IObjectSpecifier getClassObjectSpec() {
    return null;
  }

  public IObjectInfo getClassObjectInfo(Policy policy) {
    return null;
  }

  public int getModifiers() {
    // UNKNOWN_MODIFIERS (0x4707): public, private and protected together with other flags, a
    // combination no real class has.
    return UNKNOWN_MODIFIERS;
  }

  public String getName() {
    return name;
  }

  public int getNumDeclaredStaticFields() {
    return 0;
  }

  public int getNumInstanceFields() {
    return 0;
  }

  public String getSourceFileName() {
    return null;
  }

  public boolean isArrayClass() {
    return false;
  }

  /**
   * Returns -1 in place of a server-assigned class ID.
   */
  public int getClassId() {
    return -1;
  }

  public boolean isDiscarded() {
    return false;
  }

  /**
   * Returns null for every resolver, so callers must handle a null result.
   */
  public <T> T select(ITypeResolver<T> resolver) {
    return null;
  }
}
