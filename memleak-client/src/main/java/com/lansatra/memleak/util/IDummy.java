package com.lansatra.memleak.util;

/**
 * Marker interface indicating that the implementing class is a crafted dummy
 * class.
 *
 */
public interface IDummy {
}
