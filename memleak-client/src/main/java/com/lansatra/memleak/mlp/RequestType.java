package com.lansatra.memleak.mlp;

import com.lansatra.memleak.IArraySizeInfo;
import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.IClassRef;
import com.lansatra.memleak.IFieldValue;
import com.lansatra.memleak.IHeapHistogram;
import com.lansatra.memleak.IInstanceReferrers;
import com.lansatra.memleak.IObjectInfo;
import com.lansatra.memleak.IPointToTypeInfo;
import com.lansatra.memleak.IRelationshipInfo;
import com.lansatra.memleak.ITrace;
import com.lansatra.memleak.IValue;

import java.util.BitSet;

/** The list of requests of the memleak protocol. The ordinal of each 
 *  constant is its request number.
 *  
 *  <table>
 *  <tr><td> Numbering of requests</td><td></td></tr>
 *  <tr><td> 0 </td><td> {@link #REQ_UNSUPPORTED} </td></tr>
 *  <tr><td> 1 </td><td> {@link #REQ_HEAP_HISTOGRAM_R26} </td></tr>
 *  <tr><td> 2 </td><td> {@link #REQ_SET_TREND_ENABLED} </td></tr>
 *  <tr><td> 3 </td><td> {@link #REQ_IS_TREND_ENABLED} </td></tr>
 *  <tr><td> 4 </td><td> {@link #REQ_TYPES_POINTING_TO_R26} </td></tr>
 *  <tr><td> 5 </td><td> {@link #REQ_LARGEST_ARRAYS_R26} </td></tr>
 *  <tr><td> 6 </td><td> {@link #REQ_INSTANCES_POINTING_TO_R26} </td></tr>
 *  <tr><td> 7 </td><td> {@link #REQ_INSTANCE_RELATIONSHIP_R26} </td></tr>
 *  <tr><td> 8 </td><td> {@link #REQ_DELETE_OBJID_R26} </td></tr>
 *  <tr><td> 9 </td><td> {@link #REQ_KEEP_ALIVE_SIZE_R26} </td></tr>
 *  <tr><td> 10 </td><td> {@link #REQ_FIELD_VALUES_R26} </td></tr>
 *  <tr><td> 11 </td><td> {@link #REQ_DISCONNECT} </td></tr>
 *  <tr><td> 12 </td><td> {@link #REQ_ERROR} </td></tr>
 *  <tr><td> 13 </td><td> {@link #REQ_CONNECT} </td></tr>
 *  <tr><td> 14 </td><td> {@link #REQ_ARRAY_LENGTH} </td></tr>
 *  <tr><td> 15 </td><td> {@link #REQ_ARRAY_DATA_R26} </td></tr>
 *  <tr><td> 16 </td><td> {@link #REQ_ENABLE_ALLOC_TRACE_R26} </td></tr>
 *  <tr><td> 17 </td><td> {@link #REQ_DISABLE_ALLOC_TRACE} </td></tr>
 *  <tr><td> 18 </td><td> {@link #REQ_IS_ALLOC_TRACE_ENABLED} </td></tr>
 *  <tr><td> 19 </td><td> {@link #REQ_ALLOC_TRACES_R26} </td></tr>
 *  <tr><td> 20 </td><td> {@link #REQ_SET_ALLOC_TRACE_FREQ} </td></tr>
 *  <tr><td> 21 </td><td> {@link #REQ_GET_ALLOC_TRACE_FREQ} </td></tr>
 *  <tr><td> 22 </td><td> {@link #REQ_POLL_ALLOC_TRACES} </td></tr>
 *  <tr><td> 23 </td><td> {@link #REQ_FULL_GC} </td></tr>
 *  <tr><td> 24 </td><td> {@link #REQ_HEAP_HISTOGRAM_R28} </td></tr>
 *  <tr><td> 25 </td><td> {@link #REQ_TYPES_POINTING_TO_R28} </td></tr>
 *  <tr><td> 26 </td><td> {@link #REQ_LARGEST_ARRAYS_R28} </td></tr>
 *  <tr><td> 27 </td><td> {@link #REQ_INSTANCES_POINTING_TO_R28} </td></tr>
 *  <tr><td> 28 </td><td> {@link #REQ_INSTANCE_RELATIONSHIP_R28} </td></tr>
 *  <tr><td> 29 </td><td> {@link #REQ_DELETE_OBJIDS_R28} </td></tr>
 *  <tr><td> 30 </td><td> {@link #REQ_KEEP_ALIVE_SIZE_R28} </td></tr>
 *  <tr><td> 31 </td><td> {@link #REQ_FIELD_VALUES_R28} </td></tr>
 *  <tr><td> 32 </td><td> {@link #REQ_ARRAY_DATA_R28} </td></tr>
 *  <tr><td> 33 </td><td> {@link #REQ_ENABLE_ALLOC_TRACE_R28} </td></tr>
 *  <tr><td> 34 </td><td> {@link #REQ_ALLOC_TRACES_R28} </td></tr>
 *  <tr><td> 35 </td><td> {@link #REQ_GET_CAPABILITIES} </td></tr>
 *  <tr><td> 36 </td><td> {@link #REQ_SET_AND_GET_PROTOCOL_VERBOSITY} </td></tr>
 *  <tr><td> 37 </td><td> {@link #REQ_DELETE_ALL_OBJIDS} </td></tr>
 *  <tr><td> 38 </td><td> {@link #REQ_PATHS_TO_ROOT} </td></tr>
 *  <tr><td> 39 </td><td> {@link #REQ_INSTANCES_OF} </td></tr>
 *  <tr><td> 40 </td><td> {@link #REQ_GET_CLASSES} </td></tr>
 *  <tr><td> 41 </td><td> {@link #REQ_GET_OBJECT_META_DATA} </td></tr>
 *  <tr><td> 42 </td><td> {@link #REQ_GET_CLASS_META_DATA} </td></tr>
 *  <tr><td> 43 </td><td> {@link #REQ_GET_DISCARDED} </td></tr>
 *  <tr><td> 44 </td><td> {@link #REQ_GET_BEHAVIORAL_REVISIONS} </td></tr>
 *  </table>
 */
public enum RequestType {
    /**
     * Each constant's number must equal its ordinal, which the constructor assert checks. Add new
     * requests only at the end, or every later request number shifts.
     */
    REQ_UNSUPPORTED(0),
    
    REQ_HEAP_HISTOGRAM_R26(1, IHeapHistogram.class),
    
    REQ_SET_TREND_ENABLED(2),
    
    REQ_IS_TREND_ENABLED(3, boolean.class),
    
    REQ_TYPES_POINTING_TO_R26(4, IPointToTypeInfo.class),
    /**
     * A constant given an empty array takes that array's class as its response type, here
     * IArraySizeInfo[].class, and returns the array from emptyArray().
     */
    REQ_LARGEST_ARRAYS_R26(5, IArraySizeInfo.EMPTY_ARRAY),
    REQ_INSTANCES_POINTING_TO_R26(6, IInstanceReferrers.class),
    /**
     * Passing an array class instead of an empty array gives a response type of the same kind, but
     * emptyArray() then returns null.
     */
    REQ_INSTANCE_RELATIONSHIP_R26(7, IRelationshipInfo[].class),
    REQ_DELETE_OBJID_R26(8),
    REQ_KEEP_ALIVE_SIZE_R26(9, long.class),
    REQ_FIELD_VALUES_R26(10, IFieldValue.EMPTY_ARRAY),
    REQ_DISCONNECT(11),
    REQ_ERROR(12),
    REQ_CONNECT(13),
    
    REQ_ARRAY_LENGTH(14, int.class),   
    REQ_ARRAY_DATA_R26(15, IValue.EMPTY_ARRAY), 
    REQ_ENABLE_ALLOC_TRACE_R26(16), 
    REQ_DISABLE_ALLOC_TRACE(17), 
    
    REQ_IS_ALLOC_TRACE_ENABLED(18, boolean.class),
    
    REQ_ALLOC_TRACES_R26(19, ITrace[].class),
    REQ_SET_ALLOC_TRACE_FREQ(20),
    REQ_GET_ALLOC_TRACE_FREQ(21, int.class),
    REQ_POLL_ALLOC_TRACES(22),
    
    REQ_FULL_GC(23),                                              

    REQ_HEAP_HISTOGRAM_R28(24, IHeapHistogram.class),        
    
    REQ_TYPES_POINTING_TO_R28(25, IPointToTypeInfo.class),            
    
    REQ_LARGEST_ARRAYS_R28(26, IArraySizeInfo.EMPTY_ARRAY),           
    
    REQ_INSTANCES_POINTING_TO_R28(27, IInstanceReferrers.class),
    
    REQ_INSTANCE_RELATIONSHIP_R28(28, IRelationshipInfo.EMPTY_ARRAY), 
    
    REQ_DELETE_OBJIDS_R28(29, Void.class),                    
    
    REQ_KEEP_ALIVE_SIZE_R28(30, long.class),         
    
    REQ_FIELD_VALUES_R28(31, IFieldValue.EMPTY_ARRAY),                
    
    REQ_ARRAY_DATA_R28(32, IValue.EMPTY_ARRAY),                  
    REQ_ENABLE_ALLOC_TRACE_R28(33, Void.class),                
    REQ_ALLOC_TRACES_R28(34, ITrace[].class),                    
    REQ_GET_CAPABILITIES(35, BitSet.class),                     
    REQ_SET_AND_GET_PROTOCOL_VERBOSITY(36, Void.class), 
    REQ_DELETE_ALL_OBJIDS(37, Void.class),             
    REQ_PATHS_TO_ROOT(38, IInstanceReferrers.EMPTY_ARRAY),                         
    REQ_INSTANCES_OF(39, IObjectInfo.EMPTY_ARRAY),              
    REQ_GET_CLASSES(40, IClassRef.EMPTY_ARRAY),                  
    REQ_GET_OBJECT_META_DATA(41, IObjectInfo.class),         
    REQ_GET_CLASS_META_DATA(42, IClassInfo.class),          
    REQ_GET_DISCARDED(43, int[].class),
    REQ_GET_BEHAVIORAL_REVISIONS(44, int[].class),
    ;
    
    /**
     * Not final, because emptyArray is assigned after the delegating constructor call.
     */
    private Class<?> responseType;
    private Object[] emptyArray;
    
    RequestType(final int req) {
        // Requests without a stated type have Void.class as their response type.
        this(req, Void.class);
    }
    
    RequestType(final int req, final Object[] emptyArray) {
        // emptyArray must not be null, since getClass() is called on it. The field is set after
        // this(...), because delegation must come first.
        this(req, emptyArray.getClass());
        this.emptyArray = emptyArray;
    }

    RequestType(final int req, final Class<?> responseType) {
        // The check only runs with assertions enabled. Otherwise a wrong number passes silently.
        assert req == ordinal() 
             : "Implementation error in enum: (ordinal = " + ordinal() 
                                         + ") != (req = " + req + ')';
        
        this.responseType = responseType;
    }
    
    /**
     * Returns the expected response type for the response.
     * @return the expected response type for the response.
     */
    public Class<?> responseType() {
        return responseType;
    }
    
    /** the preferred empty array representing the result, if the result
     *  is an array.
     * 
     * @return the preferred empty array representing no result, or null.
     */
    public Object[] emptyArray() {
        return emptyArray;
    }
    
    /**
     * Obtains an request type by its number.
     * 
     * @param req the requests number
     * @return the request type, or REQ_UNSUPPORTED if req has no constant.
     */
    public static RequestType get(final int req) {
        final RequestType[] vals = values();
        // Negative numbers and those at or above the number of constants, for example 45, map to
        // REQ_UNSUPPORTED.
        return req >= 0 && req < vals.length ? vals[req] : REQ_UNSUPPORTED;
    }
}
