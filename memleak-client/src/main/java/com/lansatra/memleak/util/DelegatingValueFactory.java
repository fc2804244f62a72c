/*
 * Implements the IMemleakValueFactory methods shown by passing each call, with the same arguments
 * in the same order, to one wrapped factory and returning its result unchanged. A subclass can
 * override just the methods it wants to alter and keep pass-through for the rest. Because the
 * delegate field is protected and not final, a subclass may replace it after construction, and
 * every later call then goes to the new target. The class keeps no state of its own and adds no
 * checks or caching.
 */
package com.lansatra.memleak.util;

import com.lansatra.memleak.IArrayInfo;
import com.lansatra.memleak.IArraySizeInfo;
import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.IFieldInfo;
import com.lansatra.memleak.IFieldValue;
import com.lansatra.memleak.IHeapHistogram;
import com.lansatra.memleak.IInstanceReferrers;
import com.lansatra.memleak.ILocation;
import com.lansatra.memleak.IMemleakValueFactory;
import com.lansatra.memleak.IMethodInfo;
import com.lansatra.memleak.INamedType;
import com.lansatra.memleak.IObjectInfo;
import com.lansatra.memleak.IObjectSpecifier;
import com.lansatra.memleak.IPointToTypeInfo;
import com.lansatra.memleak.IRelationshipInfo;
import com.lansatra.memleak.IStaticField;
import com.lansatra.memleak.IThreadRoot;
import com.lansatra.memleak.ITrace;
import com.lansatra.memleak.ITypeHeapInfo;
import com.lansatra.memleak.IValue;

import java.util.Collection;
import java.util.List;

/**
 * Base-class for classes that wants to delegate some factory methods to
 * another {@link IMemleakValueFactory}.
 * 
 *
 */
public class DelegatingValueFactory implements IMemleakValueFactory {
  
  /**
   * Neither this field nor the constructor rejects null; with a null delegate, every factory call
   * throws NullPointerException when it is made.
   */
  protected IMemleakValueFactory delegate;
  
  public DelegatingValueFactory(IMemleakValueFactory delegate) {
    this.delegate = delegate;
  }

  /**
   * The ID, class info and length reach the delegate unchanged; this layer does no range check on
   * length.
   */
  public IArrayInfo createArrayInfo(int objectID, IClassInfo classInfo,
                                    int length) {
    return delegate.createArrayInfo(objectID, classInfo, length);
  }

  public IArraySizeInfo createArraySizeInfo(IArrayInfo arrayInfo, long size) {
    return delegate.createArraySizeInfo(arrayInfo, size);
  }

  /**
   * All seven arguments are forwarded in declaration order; both counts are ints, so swapping them
   * during an edit would compile and silently mix up static and instance field counts.
   */
  public IClassInfo createClassInfo(int classID,
                                    String name,
                                    int modifiers,
                                    int numDeclaredStaticFields,
                                    int numInstanceFields,
                                    String srcFileName,
                                    IObjectSpecifier classLoaderSpec) {
    return delegate.createClassInfo(classID,
                                    name,
                                    modifiers,
                                    numDeclaredStaticFields,
                                    numInstanceFields,
                                    srcFileName,
                                    classLoaderSpec);
  }

  public IFieldInfo createFieldInfo(IClassInfo declaringClassInfo,
                                    String name,
                                    int modifiers) {
    return delegate.createFieldInfo(declaringClassInfo, name, modifiers);
  }

  /**
   * Both collections are passed as the same references, not copied here, so a later change the
   * caller makes to them is visible to the delegate if it keeps them.
   */
  public IHeapHistogram
    createHeapHistogram(int numInstances,
                        long size,
                        float growthRate,
                        long creationMillis,
                        List<ITypeHeapInfo<IClassInfo>> heapInfos,
                        Collection<ITypeHeapInfo<? extends INamedType>> groupedHeapInfos) {

    return delegate.createHeapHistogram(numInstances,
                                        size,
                                        growthRate,
                                        creationMillis,
                                        heapInfos,
                                        groupedHeapInfos);
  }

  /**
   * The three arrays are passed by reference, not copied, and globalHandles is forwarded as is.
   */
  public IInstanceReferrers createInstanceReferrers(IObjectInfo targetInfo,
                                                    IObjectInfo[] ois,
                                                    IStaticField[] staticFields,
                                                    IThreadRoot[] threadRoots,
                                                    int globalHandles) {
    return delegate.createInstanceReferrers(targetInfo,
                                            ois,
                                            staticFields,
                                            threadRoots,
                                            globalHandles);
  }

  public ILocation createLocation(IMethodInfo methodInfo, int line) {
    return delegate.createLocation(methodInfo, line);
  }

  public IMethodInfo createMethodInfo(IClassInfo declaringClassInfo,
                                      String name,
                                      String descriptor,
                                      int modifiers) {
    return delegate
        .createMethodInfo(declaringClassInfo, name, descriptor, modifiers);
  }

  public IObjectInfo createObjectInfo(int objectID, IClassInfo classInfo) {
    return delegate.createObjectInfo(objectID, classInfo);
  }

  /**
   * The instances and referrers arrays are handed over by reference; this layer does not check
   * that their lengths match each other or refInstances.
   */
  public IPointToTypeInfo createPointToTypeInfo(IClassInfo referredType,
                                                int refInstances,
                                                int[] instances,
                                                IClassInfo[] referrers,
                                                int totalRef) {
    return delegate.createPointToTypeInfo(referredType,
                                          refInstances,
                                          instances,
                                          referrers,
                                          totalRef);
  }

  /**
   * valueWrapper is typed Object, so no type check happens at this layer; any requirement on the
   * wrapper comes from the delegate.
   */
  public IFieldValue createPrimitiveFieldValue(IFieldInfo info,
                                               Object valueWrapper) {
    return delegate.createPrimitiveFieldValue(info, valueWrapper);
  }

  public IValue createPrimitiveValue(Object valueWrapper) {
    return delegate.createPrimitiveValue(valueWrapper);
  }

  public IFieldValue createReferenceFieldValue(IFieldInfo info,
                                               IObjectInfo value) {
    return delegate.createReferenceFieldValue(info, value);
  }

  public IValue createReferenceValue(IObjectInfo value) {
    return delegate.createReferenceValue(value);
  }

  /**
   * keepalive_size is forwarded as the same long, with no scaling or clamping.
   */
  public IRelationshipInfo createRelationshipInfo(IObjectInfo fromInfo,
                                                  long keepalive_size) {
    return delegate.createRelationshipInfo(fromInfo, keepalive_size);
  }

  public IStaticField createStaticField(IClassInfo declaringClassInfo,
                                        String fieldName,
                                        int modifiers) {
    return delegate
        .createStaticField(declaringClassInfo, fieldName, modifiers);
  }

  public IThreadRoot createThreadRoot(String name, IMethodInfo methodInfo) {
    return delegate.createThreadRoot(name, methodInfo);
  }

  public ITrace createTrace(int count, ILocation[] stack) {
    return delegate.createTrace(count, stack);
  }

  public ITypeHeapInfo<IClassInfo> createTypeHeapInfo(IClassInfo classInfo,
                                                      int numInstances,
                                                      long size,
                                                      float growthRate,
                                                      long creationMillis) {
    return delegate.createTypeHeapInfo(classInfo,
                                       numInstances,
                                       size,
                                       growthRate,
                                       creationMillis);
  }

  /**
   * Returns the delegate's answer unchanged; this class keeps no record of discarded objects, so
   * discard tracking stays with the delegate unless a subclass overrides this method.
   */
  public boolean markDiscarded(IObjectInfo objectInfo) {
    return delegate.markDiscarded(objectInfo);
  }

}
