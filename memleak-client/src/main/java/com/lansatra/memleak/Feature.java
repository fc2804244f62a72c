/*
 * Named server capabilities, reported as a set by IMemLeak.getFeatures and checked with
 * hasFeatures.
 */
package com.lansatra.memleak;

public enum Feature {
    TREND_ANALYSIS,
    ALLOCATION_TRACES,
    GC_TRIGGER,
    DELETE_OBJECT_ID,
    DELETE_ALL_OBJECT_IDS,
    INSTANCE_PATHS_TO_ROOT,
    INSTANCES_OF_TYPE,
    CLASS_NAME_OF_OBJECT,
    CLASS_IDS,
    CLASS_IDS_ARE_OBJECT_IDS,
    CLASS_LOADERS,
    CLASS_MODIFIERS,
    FIELD_MODIFIERS,
    METHOD_MODIFIERS,
    TYPED_SERVER_EXCEPTIONS,
    ;

}
