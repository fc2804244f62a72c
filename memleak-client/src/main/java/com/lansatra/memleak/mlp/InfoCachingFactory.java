/*
 * Wraps another value factory so that object, class and per-class heap infos made through it are
 * kept in maps keyed by ID and handed back when the same ID is asked for again. Create methods
 * look up first. On a hit they use assertions to check that the repeated data agrees and return
 * the cached instance. On a miss they call the delegate and store the result. Lookup methods
 * return the cached info or a new ID-only placeholder. Every map access runs inside a synchronized
 * method of this instance, and the clear methods drop entries so that later creates rebuild them.
 */
package com.lansatra.memleak.mlp;

import com.lansatra.memleak.GarbageCollectedException;
import com.lansatra.memleak.IArrayInfo;
import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.IClassRef;
import com.lansatra.memleak.IMemLeak;
import com.lansatra.memleak.IMemleakValueFactory;
import com.lansatra.memleak.IObjectInfo;
import com.lansatra.memleak.IObjectSpecifier;
import com.lansatra.memleak.ITypeHeapInfo;
import com.lansatra.memleak.ITypeResolver;
import com.lansatra.memleak.Policy;
import com.lansatra.memleak.util.DelegatingValueFactory;
import com.lansatra.memleak.util.IInfoCacheControl;
import com.lansatra.memleak.util.TypeSpecifierHelper;

import java.util.TreeMap;

public class InfoCachingFactory extends DelegatingValueFactory implements IInfoCacheControl {

	/**
	 * Object infos by object ID, including array infos and the Class-object infos that
	 * createClassInfo registers.
	 */
	private TreeMap<Integer, IObjectInfo> objectInfos = new TreeMap<>();

	private TreeMap<Integer, IClassInfo> classInfos = new TreeMap<>();

	/**
	 * Holds only the latest heap info per class ID, because each createTypeHeapInfo overwrites the
	 * entry.
	 */
	private TreeMap<Integer, ITypeHeapInfo<IClassInfo>> heapInfos = new TreeMap<>();

	/**
	 * ID-only placeholder for an object with no cached info. equals accepts any IObjectSpecifier
	 * with the same ID, and hashCode is the ID itself.
	 */
	private static class ObjSpec implements IObjectSpecifier {

		private int objectID;

		public ObjSpec(int objectID) {
			this.objectID = objectID;
		}

		public int getObjectId() {
			return objectID;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			} else if (other instanceof IObjectSpecifier) {
				return objectID == ((IObjectSpecifier) other).getObjectId();
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return objectID;
		}

		@Override
		public String toString() {
			return "ObjectSpec[id=" + objectID + ']';
		}
	}

	/**
	 * ID-only placeholder for a class with no cached info. select resolves it through the resolver
	 * by class ID, and equality matches any IClassRef with the same ID.
	 */
	private static class ClassRef implements IClassRef {

		private int classID;

		public ClassRef(int classID) {
			this.classID = classID;
		}

		public int getClassId() {
			return classID;
		}

		public <T> T select(ITypeResolver<T> resolver) {
			return resolver.withClassID(classID);
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			} else if (other instanceof IClassRef) {
				return classID == ((IClassRef) other).getClassId();
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return classID;
		}

		@Override
		public String toString() {
			return "ClassRef[id=" + classID + ']';
		}
	}

	public InfoCachingFactory(IMemleakValueFactory delegate) {
		super(delegate);
	}

	private String dumpWrongClassInfo(IObjectInfo oldObjInfo, IClassInfo newClassInfo) {
		int displayID = TypeSpecifierHelper.getDisplayId(oldObjInfo.getObjectId());
		return "<" + displayID + "> old: " + oldObjInfo.getClassInfo() + ", new: " + newClassInfo;
	}

	private String dumpWrongLength(IArrayInfo oldArrInfo, int newLength) {
		int displayID = TypeSpecifierHelper.getDisplayId(oldArrInfo.getObjectId());
		return "<" + displayID + "> old: " + oldArrInfo.getLength() + ", new: " + newLength;
	}

	@Override
	public synchronized IArrayInfo createArrayInfo(int objectID, IClassInfo classInfo, int length) {
		IArrayInfo arrayInfo;
		IObjectInfo objInfo = getObjectInfo(objectID);
		if (objInfo instanceof IArrayInfo) {
			arrayInfo = (IArrayInfo) objInfo;

			assert classInfo.equals(arrayInfo.getClassInfo()) : dumpWrongClassInfo(arrayInfo, classInfo);
			assert length == arrayInfo.getLength() : dumpWrongLength(arrayInfo, length);

			return arrayInfo;
		} else if (objInfo != null) {
			System.err.println(dumpWrongClassInfo(objInfo, classInfo));
		}
		arrayInfo = super.createArrayInfo(objectID, classInfo, length);
		objectInfos.put(objectID, arrayInfo);
		return arrayInfo;
	}

	/**
	 * Returns the cached info itself when one exists; otherwise each call builds a new ObjSpec, so
	 * two calls give distinct but equal placeholders.
	 */
	public IObjectSpecifier getObjectSpec(int objectID) {
		// -2 denotes a null reference
		if (objectID == IMemLeak.OBJECT_ID_NULL) {
			return null;
		}
		IObjectInfo info = getObjectInfo(objectID);
		return info != null ? info : new ObjSpec(objectID);
	}

	/**
	 * objectSpec is dereferenced, so it must be non-null.
	 */
	public IObjectInfo getObjectInfo(IObjectSpecifier objectSpec) {
		return getObjectInfo(objectSpec.getObjectId());
	}

	public synchronized IObjectInfo getObjectInfo(int objectID) {
		return objectInfos.get(objectID);
	}

	@Override
	public synchronized IObjectInfo createObjectInfo(int objectID, IClassInfo classInfo) {
		IObjectInfo objInfo = getObjectInfo(objectID);
		if (objInfo != null) {
			assert classInfo.equals(objInfo.getClassInfo()) : dumpWrongClassInfo(objInfo, classInfo);
			return objInfo;
		}
		objInfo = super.createObjectInfo(objectID, classInfo);
		objectInfos.put(objectID, objInfo);
		return objInfo;
	}

	/**
	 * Drops object entries only; class and heap infos stay. Unknown IDs are ignored, and an empty
	 * argument list does nothing.
	 */
	public synchronized void clearObjects(int... objectIDs) {
		for (int id : objectIDs) {
			objectInfos.remove(id);
		}
	}

	/**
	 * Uses the object null-ID constant for class IDs as well.
	 */
	public IClassRef getClassRef(int classID) {
		// -2 denotes a null reference
		if (classID == IMemLeak.OBJECT_ID_NULL) {
			return null;
		}
		IClassInfo info = getClassInfo(classID);
		return info != null ? info : new ClassRef(classID);
	}

	public synchronized IClassInfo getClassInfo(int classID) {
		return classInfos.get(classID);
	}

	@Override
	public synchronized IClassInfo createClassInfo(int classID, String name, int modifiers, int numDeclaredStaticFields, int numInstanceFields, String srcFileName,
			IObjectSpecifier classLoaderSpec) {
		IClassInfo classInfo = getClassInfo(classID);
		if (classInfo != null) {
			// On a hit, only the name and the loader are checked; modifiers, field counts and
			// source file name are not compared.
			assert name.equals(classInfo.getName()) : "old: " + classInfo.getName() + ", new: " + name;
			IObjectSpecifier oldLoader = classInfo.getClassLoaderSpec();
			// Loaders agree if they are the same reference (including both null), or both are
			// non-null with the same object ID, so a cached info and a placeholder for one loader
			// pass.
			assert classLoaderSpec == oldLoader || (oldLoader != null && classLoaderSpec != null && classLoaderSpec.getObjectId() == oldLoader.getObjectId()) : "old: " + oldLoader + ", new: " + classLoaderSpec;
			return classInfo;
		}
		classInfo = super.createClassInfo(classID, name, modifiers, numDeclaredStaticFields, numInstanceFields, srcFileName, classLoaderSpec);
		classInfos.put(classID, classInfo);
		try {
			// The Class object's info is put in the object map so that getObjectInfo finds it. If
			// it was garbage collected, the class info stays cached without it.
			IObjectInfo classObjectInfo = classInfo.getClassObjectInfo(Policy.SOMETHING);
			if (classObjectInfo != null) {
				objectInfos.put(classObjectInfo.getObjectId(), classObjectInfo);
			}
		} catch (GarbageCollectedException e) {
			// forget about it
		}
		return classInfo;
	}

	/**
	 * Class and heap infos go, but object infos, including the class's Class-object info, remain.
	 */
	public synchronized void clearClasses(int... classIDs) {
		for (int id : classIDs) {
			classInfos.remove(id);
			heapInfos.remove(id);
		}
	}

	public synchronized void clearAll() {
		objectInfos.clear();
		classInfos.clear();
		heapInfos.clear();
	}

	@Override
	public synchronized ITypeHeapInfo<IClassInfo> createTypeHeapInfo(IClassInfo classInfo, int numInstances, long size, float growthRate, long creationMillis) {
		ITypeHeapInfo<IClassInfo> heapInfo = super.createTypeHeapInfo(classInfo, numInstances, size, growthRate, creationMillis);
		heapInfos.put(classInfo.getClassId(), heapInfo);
		return heapInfo;
	}

	public synchronized ITypeHeapInfo<IClassInfo> getLastTypeHeapInfo(IClassInfo classInfo) {
		return heapInfos.get(classInfo.getClassId());
	}

	@Override
	public boolean markDiscarded(IObjectInfo objectInfo) {
		if (getObjectInfo(objectInfo.getObjectId()) == objectInfo) {
			return super.markDiscarded(objectInfo);
		}
		return false;
	}

}
