/*
 * Creates the value objects that describe heap data from plain ids, names, counts and sizes. Many
 * creators take an IClassInfo or IMethodInfo that an earlier call made. So class and method infos
 * are built first, then passed into array, object, field, location, thread root, point-to and type
 * heap infos. markDiscarded is the one member that takes an existing object and returns a boolean
 * rather than building a new value.
 */
package com.lansatra.memleak;

import java.util.Collection;
import java.util.List;

public interface IMemleakValueFactory {
    IArrayInfo createArrayInfo(final int objectId, final IClassInfo classInfo, final int length);

    IArraySizeInfo createArraySizeInfo(IArrayInfo arrayInfo, long size);

    IFieldInfo createFieldInfo(final IClassInfo declaringClass, final String name, final int modifiers);

    IFieldValue createReferenceFieldValue(IFieldInfo fieldInfo, IObjectInfo value);

    /**
     * The primitive value is passed as an Object, so callers box it, for example as an Integer.
     */
    IFieldValue createPrimitiveFieldValue(IFieldInfo fieldInfo, Object value);

    /**
     * typeHeapInfos holds per-class entries; groupedTypeHeapInfos holds entries grouped by class
     * name, which need not map one to one to classes.
     */
    IHeapHistogram createHeapHistogram(int numberOfInstances, long sizeOfInstances, float growthRate, long time, List<ITypeHeapInfo<IClassInfo>> typeHeapInfos, Collection<ITypeHeapInfo<? extends INamedType>> groupedTypeHeapInfos);

    IInstanceReferrers createInstanceReferrers(IObjectInfo targetObjectInfo, IObjectInfo[] instances, IStaticField[] staticFields, IThreadRoot[] threadRoots, int globalHandles);

    ILocation createLocation(final IMethodInfo methodInfo, final int line);

    IMethodInfo createMethodInfo(IClassInfo declaringClass, String name, String descriptor, int javaModifiers);

    IObjectInfo createObjectInfo(final int objectId, final IClassInfo classInfo);

    /**
     * Class infos need no other info objects, so they can be created before anything that needs a
     * declaring or instance class.
     */
    IClassInfo createClassInfo(final int classId, final String canonicalName, final int javaModifiers, final int numStaticFields, final int numInstanceFields, final String inSourceFile, IObjectSpecifier classLoaderId);

    /**
     * numInstances and referrers are parallel: entry i of numInstances belongs to referrers[i],
     * matching IPointToTypeInfo.getNumInstancesFor.
     */
    IPointToTypeInfo createPointToTypeInfo(final IClassInfo referredType, final int refInstances,
                                           final int[] numInstances, final IClassInfo[] referrers, final int totalRef);

    IRelationshipInfo createRelationshipInfo(IObjectInfo fromInfo, long keepAliveSizeOf);

    IStaticField createStaticField(final IClassInfo declaringClass, final String name, final int modifiers);

    IThreadRoot createThreadRoot(final String threadName, IMethodInfo methodInfo);

    ITrace createTrace(final int count, final ILocation[] stack);

    ITypeHeapInfo<IClassInfo> createTypeHeapInfo(IClassInfo type, int numberOfInstances, long sizeOfInstances, float avgRateOfChange, long uptime);

    IValue createReferenceValue(IObjectInfo reference);

    IValue createPrimitiveValue(Object primitiveValue);

    boolean markDiscarded(IObjectInfo objectInfo);
}
