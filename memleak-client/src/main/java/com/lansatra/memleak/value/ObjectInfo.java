package com.lansatra.memleak.value;

import com.lansatra.memleak.ConnectionClosedException;
import com.lansatra.memleak.FatalException;
import com.lansatra.memleak.GarbageCollectedException;
import com.lansatra.memleak.IFieldValue;
import com.lansatra.memleak.IResult;
import com.lansatra.memleak.Policy;
import com.lansatra.memleak.spi.SpiException;
import com.lansatra.memleak.util.TypeSpecifierHelper;

/** Default implementation of {@link IObjectInfo}.
 * <p><b>NOTE:</b> Code loaded by the memleak packet must take care not to 
 * use any jdk dependent class.
 * 
 */
public class ObjectInfo extends AbstractObjectInfo {

	/**
	 * Created on first use and then reused for this object's lifetime.
	 */
	private TimeCache<IFieldValue[]> fieldCache;

	/** Construct an IObjectInfo object.
	 * @param objectID the object's id.
	 * @param classInfo the object's type.
	 */
	public ObjectInfo(int objectID, ClassInfo classInfo) {
		super(objectID, classInfo);
	}

	/** @see com.lansatra.memleak.IObjectInfo#getFieldValues(com.lansatra.memleak.Policy) */
	public IFieldValue[] getFieldValues(Policy policy) throws GarbageCollectedException {
		if(fieldCache == null) {
			fieldCache = new TimeCache<IFieldValue[]>() {
				protected IResult<IFieldValue[]> createResult() {
					// Each cache miss asks the memleak connection of the object's class for fresh
					// field values.
					return classInfo.memleak.getFieldValues(ObjectInfo.this); 
				}
			};
		}
		try{
			return fieldCache.get(policy);
		} catch (GarbageCollectedException e) {
			// The object is gone from the heap, so it is marked discarded before the exception is
			// passed on.
			markDiscarded();
			throw e;
		} catch(IllegalArgumentException e) {
			// An argument rejected below is treated as this object being in a bad state.
			throw new IllegalStateException(e);
		} catch(ConnectionClosedException e) {
			// A closed connection is escalated to FatalException. Any other SpiException becomes
			// an unchecked RuntimeException.
			throw new FatalException(e);
		} catch(SpiException e) {
			throw new RuntimeException(e);
		}
	}

	/** @see java.lang.Object#toString() */
	public String toString() {
		return "ObjectInfo[id=" + TypeSpecifierHelper.getDisplayId(objectID) + ", type=" + classInfo + ']';
	}

}
