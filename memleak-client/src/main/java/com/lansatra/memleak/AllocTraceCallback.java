/*
 * Callback that receives arrays of sampled allocation traces.
 */
package com.lansatra.memleak;

public interface AllocTraceCallback {
    void receiveAllocTraces(ITrace[] traces);
}
