/*
 * Placeholder object info with object ID -1, a class info that may be null, no fields and a zero
 * keep-alive size. Every lookup of a field by name throws NoMatchingFieldException, while
 * getFieldValues returns the shared empty array. It pairs with DummyClassInfo through
 * createNested.
 */
package com.lansatra.memleak.util;

import com.lansatra.memleak.GarbageCollectedException;
import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.IFieldValue;
import com.lansatra.memleak.IObjectInfo;
import com.lansatra.memleak.LimitedNumber;
import com.lansatra.memleak.NoMatchingFieldException;
import com.lansatra.memleak.Policy;

public class DummyObjectInfo implements IObjectInfo, IDummy {
  private String name;
  private IClassInfo classInfo;

  /**
   * Depth 2 gives an object whose class info has a null loader, depth 1 gives an object with null
   * class info, and depth 0 or less gives null.
   */
  public final static DummyObjectInfo createNested(String name, int depth) {
    return depth > 0
      ? new DummyObjectInfo(name, DummyClassInfo.createNested(name, depth - 1))
      : null;
  }

  public DummyObjectInfo(String name, IClassInfo classInfo) {
    this.name = name;
    this.classInfo = classInfo;
  }

  /**
   * This may return null, for example for objects built by createNested with depth 1, so callers
   * should not assume a class is present.
   */
  public IClassInfo getClassInfo() {
    return classInfo;
  }

  public int getObjectId() {
    return -1;
  }

  public boolean isDiscarded() {
    return false;
  }

  public IFieldValue[] getFieldValues(Policy policy) {
    return IFieldValue.EMPTY_ARRAY;
  }

  public IFieldValue getFieldValue(String fieldName,
                                   Class<?> type,
                                   Policy policy) throws GarbageCollectedException,
                                                 NoMatchingFieldException {
    throw new NoMatchingFieldException("Dummy objects have no fields");
  }

  public <T> T getField(String fieldName, Class<T> type, Policy policy) throws NoMatchingFieldException {
    throw new NoMatchingFieldException("Dummy objects have no fields");
  }
  
  public IObjectInfo getFieldReference(String fieldName,
                                       Policy policy) throws NoMatchingFieldException {
    throw new NoMatchingFieldException("Dummy objects have no fields");
  }

  /**
   * Ignores both stopAt and policy and returns the same shared constant on every call, without any
   * computation.
   */
  public LimitedNumber getKeepAliveSize(long stopAt, Policy policy) {
    return LimitedNumber.EXACTLY_ZERO;
  }
}
