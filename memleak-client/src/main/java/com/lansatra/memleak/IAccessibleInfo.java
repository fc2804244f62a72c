package com.lansatra.memleak;

public interface IAccessibleInfo {
    /**
     * Same bit value as the JVM's synthetic access flag.
     */
    int SYNTHETIC = 4096;
    int UNKNOWN_MODIFIERS = 0x4707;

    /**
     * @return the java modifiers
     * @see java.lang.reflect.Modifier
     */
    int getModifiers();
}
