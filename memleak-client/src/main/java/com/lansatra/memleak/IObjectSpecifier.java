/*
 * Identifies a heap object by its integer object id.
 */
package com.lansatra.memleak;

public interface IObjectSpecifier {
    IObjectSpecifier[] EMPTY_ARRAY = new IObjectSpecifier[0];

    int getObjectId();
}
