package com.lansatra.memleak;

/**
 * Identifies a class by numeric id and can also act as a type specifier.
 */
public interface IClassRef extends ITypeSpecifier {
    IClassRef[] EMPTY_ARRAY = new IClassRef[0];

    /**
     * @return the class id.
     */
    int getClassId();
}
