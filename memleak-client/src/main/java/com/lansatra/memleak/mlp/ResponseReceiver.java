package com.lansatra.memleak.mlp;

/** Receives the responses for server requests which are waiting for them. 
 */
abstract class ResponseReceiver {
    /** Is called, when a response occurred.
     * 
     * @param resp the arrived response
     * @return true, if this method was responsible to send the response, such 
     *          that no other receiver with the same ID will be responsible
     *          anymore 
     */
    abstract boolean receive(ServerResponse resp);
    
    /** Is called, when the waiting will not be successful anymore due to 
     *  connection interruptions or disconnection (shutdown) of the proxy.
     *   
     *  @param ex the reason why the connection ends.
     */
    abstract void terminate(final Exception ex);
}
