package com.lansatra.memleak.value;

import com.lansatra.memleak.GarbageCollectedException;
import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.IMemLeak;
import com.lansatra.memleak.IObjectInfo;
import com.lansatra.memleak.IObjectSpecifier;
import com.lansatra.memleak.IResult;
import com.lansatra.memleak.ITypeResolver;
import com.lansatra.memleak.Policy;
import com.lansatra.memleak.spi.SpiException;
import com.lansatra.memleak.util.IModifyOnce;
import com.lansatra.memleak.util.TypeSpecifierHelper;
import com.lansatra.memleak.util.ValueProperty;

import java.lang.reflect.Modifier;

/**
 * Implementation of class data.
 */
public class ClassInfo implements IClassInfo, IObjectSpecifier, IModifyOnce {

    /**
     * Package-visible so that object and array infos can fetch data lazily through their class.
     */
    final IMemLeak memleak;

    private final int classID;

    /**
     * Name of class, can be represented as:
     * <ul>
     * <li>java.lang.Class (class names)</li>
     * <li>[[I (array class constants)</li>
     * <li>[Ljava/lang/String; (object array classes)</li>
     * </ul>
     */
    private final String name;

    private int modifiers;

    /**
     * The name of the source file from which this class was compiled.
     */
    protected String srcFileName;

    private IObjectSpecifier classLoaderSpec;

    /**
     * -1 marks a count that is unknown until overrideDefault supplies it.
     */
    private int numDeclaredStaticFields = -1;
    private int numInstanceFields = -1;

    /**
     * Each result is fetched once and then reused; the policy decides on every call whether it is
     * acceptable.
     */
    private IResult<IObjectInfo> classLoaderResult;
    private IResult<? extends IObjectInfo> classObjectResult;
    private boolean discarded;

    /**
     * Constructor.
     * @param memleak {@link IMemLeak} used to lazy fetch additional information.
     * @param classID the class ID of this class.
     * @param name the fully qualified name of this class.
     * @param modifiers the class's modifiers.
     * @param numDeclaredStaticFields the number of declared static fields.
     * @param numInstanceFields the number of instance fields.
     * @param srcFileName the name of this class's source file.
     * @param classLoaderSpec a specifier for the class loader. Used to lazy fetching if the information wasn't
     *            collected during connection stage.
     */
    public ClassInfo(IMemLeak memleak, int classID, String name, int modifiers, int numDeclaredStaticFields,
            int numInstanceFields, String srcFileName, IObjectSpecifier classLoaderSpec) {
        assert (memleak != null);
        assert (classID != IMemLeak.OBJECT_ID_NULL);
        this.memleak = memleak;
        this.classID = classID;
        this.name = name;
        this.modifiers = modifiers;
        this.numDeclaredStaticFields = numDeclaredStaticFields;
        this.numInstanceFields = numInstanceFields;
        this.srcFileName = srcFileName;
        this.classLoaderSpec = classLoaderSpec;
    }

    /**
     * {@inheritDoc}
     */
    public int getClassId() {
        return classID;
    }

    /**
     * {@inheritDoc}
     */
    public IObjectSpecifier getClassLoaderSpec() {
        return classLoaderSpec;
    }

    /**
     * {@inheritDoc}
     */
    public IObjectInfo getClassLoaderInfo(Policy policy) throws GarbageCollectedException {
        if (classLoaderResult == null) {
            // Requested on first use; later calls reuse the same pending or finished result.
            classLoaderResult = memleak.getObjectInfo(classLoaderSpec);
        }
        try {
            return policy.getAcceptable(classLoaderResult);
        } catch (SpiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the class object specifier, which is this class information itself.
     * 
     * @return a specifier for the class object.
     */
    public IObjectSpecifier getClassObjectSpec() {
        return this;
    }

    /**
     * Sets the class object information. If class object information has already been set, this method doesn't have
     * any affect.
     * @param classObjectInfo the class object information.
     */
    void setClassObjectInfo(ClassObjectInfo classObjectInfo) {
        // Only the first value is kept, so it is not replaced by a later lookup result.
        if (classObjectResult == null) {
            classObjectResult = new KnownResult<IObjectInfo>(classObjectInfo);
        }
    }

    public IObjectInfo getClassObjectInfo(Policy policy) throws GarbageCollectedException {
        if (classObjectResult == null) {
            // This class info is itself the specifier, so spec is never null.
            IObjectSpecifier spec = getClassObjectSpec();
            if (spec == null) {
                return null;
            }
            classObjectResult = memleak.getObjectInfo(spec);
        }
        try {
            return policy.getAcceptable(classObjectResult);
        } catch (SpiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the name of class. Can be represented as:
     * <ul>
     * <li>java.lang.Class (class names)</li>
     * <li>[[I (array class constants)</li>
     * <li>[Ljava/lang/String; (object array classes)</li>
     * </ul>
     */
    public String getName() {
        return name;
    }

    /**
     * Returns true if the class represents an array class, i.e. starts with '['.
     */
    public boolean isArrayClass() {
        // An empty name would throw StringIndexOutOfBoundsException here.
        if (name.charAt(0) == '[') {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Equal class infos share an ID, so hashing by ID is consistent with equals, which also
        // compares names.
        return classID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof IClassInfo && equals((IClassInfo) other)) {
            return true;
        }
        return false;
    }

    private boolean equals(IClassInfo other) {
        // Both the ID and the name must match, which keeps two unknown (-1) IDs with different
        // names apart.
        if ((this == other) || ((classID == other.getClassId()) && (name.equals(other.getName())))) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public <T> T select(ITypeResolver<T> resolver) {
        // -1 marks an unknown class ID
        if (classID != -1) {
            return resolver.withClassNameAndIDs(name, classID);
        }
        return resolver.withClassName(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "ClassInfo[id=" + TypeSpecifierHelper.getDisplayId(classID) + ", name=" + name + ", loader="
                + classLoaderSpec + ", modifiers=" + Modifier.toString(modifiers) + ", src=" + srcFileName + ']';
    }

    /**
     * {@inheritDoc}
     */
    public int getObjectId() {
        // The class object is identified by the class ID.
        return classID;
    }

    /**
     * {@inheritDoc}
     */
    public int getModifiers() {
        return modifiers;
    }

    /**
     * {@inheritDoc}
     */
    public String getSourceFileName() {
        return srcFileName;
    }

    /**
     * Returns the number of static fields declared in this class.
     * @return the number of static fields declared in this class.
     */
    public int getNumDeclaredStaticFields() {
        return numDeclaredStaticFields;
    }

    /**
     * Returns the number of non-static fields in this class declared in the class and it's parent classes.
     * @return the number of non-static fields in this class declared in the class and it's parent classes.
     */
    public int getNumInstanceFields() {
        return numInstanceFields;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDiscarded() {
        // Read without synchronization, unlike the write in markDiscarded.
        return discarded;
    }

    /**
     * Marks this class as discarded.
     */
    synchronized void markDiscarded() {
        if (!discarded) {
            discarded = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean overrideDefault(ValueProperty vp, Object value) throws ClassCastException {
        Object currentValue;
        switch (vp) {
        case NUM_DECLARED_STATIC_FIELDS:
            // The current value is boxed so that the property can judge whether the new value may
            // replace it.
            currentValue = numDeclaredStaticFields;
            break;
        case NUM_INSTANCE_FIELDS:
            currentValue = numInstanceFields;
            break;
        default:
            return false;
        }

        // Rejected values leave the fields untouched and return false.
        if (!vp.isAcceptable(currentValue, value)) {
            return false;
        }

        switch (vp) {
        case NUM_DECLARED_STATIC_FIELDS:
            numDeclaredStaticFields = ((Integer) value).intValue();
            break;
        case NUM_INSTANCE_FIELDS:
            numInstanceFields = ((Integer) value).intValue();
            break;
        default:
            return false;
        }
        return true;
    }
}
