/*
 * Object info that can also return its peer class info.
 */
package com.lansatra.memleak;

public interface IClassObjectInfo extends IObjectInfo {
    IClassInfo getPeerClassInfo();
}
