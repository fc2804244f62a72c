/*
 * Negative tags marking tagged items inside a server reply, with the verbose object, class and
 * array tags set apart.
 */
package com.lansatra.memleak.mlp;

interface ReplyTag {  
    /**
     * Tags of tagged "objects" inside a server reply.
     */
    
    static final int TAG_OBJECT = -2;
    static final int TAG_STATIC_FIELD = -3;
    static final int TAG_THREAD_ROOT = -4;
    static final int TAG_GLOBAL_ROOT = -5;

    
    static final int ID_TAG_VERBOSE_OBJECT = -17;
    static final int ID_TAG_VERBOSE_CLASS = -18;
    static final int ID_TAG_VERBOSE_ARRAY = -19;

}
