/*
 * Visitor that turns a type given by name, id, or both into a T.
 */
package com.lansatra.memleak;

public interface ITypeResolver<T> {
    T withClassName(String className);

    T withClassID(int classID);

    T withClassNameAndID(String className, int classID);

    T withClassNameAndIDs(String className, int... orderedClassIDs);
}
