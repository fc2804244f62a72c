package com.lansatra.memleak;

/**
 * A loaded class; ANNOTATION and ENUM are modifier bits for getModifiers alongside the
 * java.lang.reflect.Modifier values.
 */
public interface IClassInfo extends IClassRef, INamedType, IAccessibleInfo {
    /**
     * @see IAccessibleInfo
     */
    int ANNOTATION = 0x2000;
    /**
     * @see IAccessibleInfo
     */
    int ENUM = 0x4000;

    /**
     * Internal slash-separated name used to recognise java.lang.Class instances.
     */
    String CLASS_TYPE_NAME = "java/lang/Class";
    IClassInfo[] EMPTY_ARRAY = new IClassInfo[0];

    /**
     * @return The fully qualified name.
     */
    String getName();

    /**
     * @return true if class is an array class (i.e. [Ljava.lang.Object;)
     */
    boolean isArrayClass();

    /**
     * Get an identification of the ClassLoader for this class.
     *
     * @return ClassLoader specifier
     */
    IObjectSpecifier getClassLoaderSpec();

    /**
     * Get information on the ClassLoader for this class
     *
     * @param policy the acceptable age for the information
     * @return the ClassLoader for this class
     */
    IObjectInfo getClassLoaderInfo(Policy policy) throws GarbageCollectedException;

    /**
     * @return ObjectSpecifier for the java.lang.Class object, representing this class
     */
    IObjectSpecifier getClassObjectSpec();

    /**
     * @return ObjectInfo for the java.lang.Class object, representing this class
     */
    IObjectInfo getClassObjectInfo(Policy policy) throws GarbageCollectedException;

    /**
     * @return null if no source file name was found
     */
    String getSourceFileName();

    /**
     * Number of static fields.
     */
    int getNumDeclaredStaticFields();

    /**
     * Number of instance fields.
     */
    int getNumInstanceFields();

    /**
     * @return true if has been discarded
     */
    boolean isDiscarded();
}
