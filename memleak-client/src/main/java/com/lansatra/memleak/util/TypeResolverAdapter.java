/*
 * Base ITypeResolver whose ID-only callback yields null and whose name-and-ID callbacks ignore the
 * IDs and defer to withClassName, so a subclass can override just that one.
 */
package com.lansatra.memleak.util;

import com.lansatra.memleak.ITypeResolver;

public class TypeResolverAdapter<T> implements ITypeResolver<T> {

    public T withClassID(int classId) {
        return null;
    }

    public T withClassName(String type) {
        return null;
    }

    public T withClassNameAndID(String type, int classId) {
        return withClassName(type);
    }

    public T withClassNameAndIDs(String type, int... classIds) {
        return withClassName(type);
    }
}
