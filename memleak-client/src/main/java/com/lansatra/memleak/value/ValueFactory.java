/*
 * Builds the client's value objects from raw ids, names and counts, with each factory method
 * wrapping its arguments in the matching concrete class. Class infos are the one stateful case.
 * Until a class info named CLASS_TYPE_NAME with a null loader spec is created, createClassInfo
 * logs a warning and returns new class infos without a class object. Once such a class info is
 * created, it is remembered, and each class info created afterwards gets a class object typed by
 * it. markDiscarded passes discard marking on to the concrete types that support it.
 */
package com.lansatra.memleak.value;

import com.lansatra.memleak.IArrayInfo;
import com.lansatra.memleak.IArraySizeInfo;
import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.IClassObjectInfo;
import com.lansatra.memleak.IFieldInfo;
import com.lansatra.memleak.IFieldValue;
import com.lansatra.memleak.IHeapHistogram;
import com.lansatra.memleak.IInstanceReferrers;
import com.lansatra.memleak.ILocation;
import com.lansatra.memleak.IMemLeak;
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
import com.lansatra.memleak.mlp.MlpUtil;

import java.util.Collection;
import java.util.List;

/** Class for creating values.
 * <p><b>NOTE:</b> Code loaded by the memleak packet must take care not to 
 * use any jdk dependent class.
 * 
 */
public class ValueFactory implements IMemleakValueFactory {

	protected final IMemLeak memleak;
	/**
	 * Set at most once by createClassInfo, from the first class info named CLASS_TYPE_NAME that
	 * has no loader spec; after that it is the type of every ClassObjectInfo that method creates.
	 */
	private ClassInfo jlcClassInfo;

	public ValueFactory(IMemLeak memleak) {
		// The check runs only when assertions are enabled; otherwise a null memleak is stored and
		// passed into every ClassInfo.
		assert memleak != null;
		this.memleak = memleak;
	}

	/**
	 * The cast requires the concrete ClassInfo, so another IClassInfo implementation causes a
	 * ClassCastException, as in createObjectInfo.
	 */
	public IArrayInfo createArrayInfo(int objectID, IClassInfo classInfo, int length) {
		return new ArrayInfo(objectID, (ClassInfo)classInfo, length);
	}

	public IArraySizeInfo createArraySizeInfo(IArrayInfo arrayInfo, long size) {
		return new ArraySizeInfo(arrayInfo, size);
	}

	public IFieldInfo createFieldInfo(IClassInfo declaringClassInfo, String name, int modifiers) {
		return new FieldInfo(declaringClassInfo, name, modifiers);
	}

	public IFieldValue createPrimitiveFieldValue(IFieldInfo info, Object value) {
		return new PrimitiveFieldValue(info, value);
	}

	public IFieldValue createReferenceFieldValue(IFieldInfo info, IObjectInfo value) {
		return new ReferenceFieldValue(info, value);
	}

	public IHeapHistogram createHeapHistogram(int numInstances,
											  long size,
											  float growthRate,
											  long creationMillis,
											  List<ITypeHeapInfo<IClassInfo>> heapInfos,
											  Collection<ITypeHeapInfo<? extends INamedType>> groupedHeapInfos) {
		return new HeapHistogram(numInstances,
								 size,
								 growthRate,
								 creationMillis,
								 heapInfos,
								 groupedHeapInfos);
	}

	public IInstanceReferrers createInstanceReferrers(IObjectInfo targetInfo,
													  IObjectInfo[] instanceReferrers,
													  IStaticField[] staticReferrers,
													  IThreadRoot[] threadRoots,
													  int globalHandles) {
		return new InstanceReferrers(targetInfo, instanceReferrers, staticReferrers, threadRoots, globalHandles);
	}

	public ILocation createLocation(IMethodInfo methodInfo, int line) {
		return new Location(methodInfo, line);
	}

	public IMethodInfo createMethodInfo(IClassInfo declaringClassInfo, String name, String descriptor, int modifiers) {
		return new MethodInfo(declaringClassInfo, name, descriptor, modifiers);
	}

	public IObjectInfo createObjectInfo(int objectID, IClassInfo classInfo) {
		// Array classes get an ArrayInfo built without a length, unlike createArrayInfo; every
		// other class gets a plain ObjectInfo.
		if(classInfo.isArrayClass()) {
			return new ArrayInfo(objectID, (ClassInfo)classInfo);
		}
		return new ObjectInfo(objectID, (ClassInfo)classInfo);
	}

	public IClassInfo createClassInfo(int classID, 
									  String name,
									  int modifiers,
									  int numDeclaredStaticFields,
									  int numInstanceFields,
									  String srcFileName,
									  IObjectSpecifier classLoaderSpec) {
		ClassInfo classInfo = new ClassInfo(memleak, 
											classID,
											name, 
											modifiers, 
											numDeclaredStaticFields,
											numInstanceFields,
											srcFileName,
											classLoaderSpec);
		// While no class info of this type is known, any other name, or a non-null loader spec,
		// makes this method log a warning and return the class info without setting a class
		// object.
		if(jlcClassInfo == null) {
			if(!name.equals(IClassInfo.CLASS_TYPE_NAME) || classLoaderSpec != null) {
				MlpUtil.logger().warning("Defining class info " + name + "<id=" + classID
					+ "> without java.lang.Class known.");
				return classInfo;
			}
			// The CLASS_TYPE_NAME class info then falls through, so its own class object is typed
			// by itself.
			jlcClassInfo = classInfo;
		}
		
		classInfo.setClassObjectInfo(new ClassObjectInfo(classID, jlcClassInfo, classInfo));
		return classInfo;
	}
	
	/**
	 * Arguments are forwarded in the same order as the PointToTypeInfo constructor's, whose order
	 * differs from that class's field order.
	 */
	public IPointToTypeInfo createPointToTypeInfo(IClassInfo referredType, int refInstances, int[] instances, IClassInfo[] referrers, int totalRef) {
		return new PointToTypeInfo(referredType, refInstances, instances, referrers, totalRef);
	}

	public IRelationshipInfo createRelationshipInfo(IObjectInfo fromInfo, long keepalive_size) {
		return new RelationshipInfo(fromInfo, keepalive_size);
	}

	public IStaticField createStaticField(IClassInfo declaringClassInfo, String fieldName, int modifiers) {
		return new StaticField(declaringClassInfo, fieldName, modifiers);
	}

	public IThreadRoot createThreadRoot(String name, IMethodInfo methodInfo) {
		return new ThreadRoot(name, methodInfo);
	}

	public ITrace createTrace(int count, ILocation[] stack) {
		return new Trace(count, stack);
	}

	public ITypeHeapInfo<IClassInfo> createTypeHeapInfo(IClassInfo classInfo,
														int numInstances,
														long size,
														float growthRate,
														long creationMillis) {
		return new TypeHeapInfo(classInfo, numInstances, size, growthRate, creationMillis);
	}

	public IValue createPrimitiveValue(Object value) {
		return new PrimitiveValue(value);
	}

	public IValue createReferenceValue(IObjectInfo value) {
		return new ReferenceValue(value);
	}

	/**
	 * The two checks are independent, so an object that matches both has both markings attempted;
	 * modified is true if either call reports a change, and false for an object that matches
	 * neither type.
	 */
	public boolean markDiscarded(IObjectInfo objectInfo) {
		boolean modified = false;
		if(objectInfo instanceof AbstractObjectInfo) {
			modified |= ((AbstractObjectInfo)objectInfo).markDiscarded();
		}
		if(objectInfo instanceof IClassObjectInfo) {
			IClassInfo classInfo = ((IClassObjectInfo)objectInfo).getPeerClassInfo();
			if(classInfo instanceof ClassObjectInfo) {
				modified |= ((ClassObjectInfo)classInfo).markDiscarded();
			}
		}
		return modified;
	}
}
