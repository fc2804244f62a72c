package com.lansatra.memleak.mlp;

import com.lansatra.memleak.ConnectionClosedException;
import com.lansatra.memleak.IResult;
import com.lansatra.memleak.spi.SpiException;
import com.lansatra.memleak.value.ExceptionResult;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Communication channel implementation to and from the server.
 */
class CommunicationChannel {
	
	/** How many millis to wait for process/thread join */
	private static final int SHUTDOWN_TIMEOUT_MILLIS = 1000;

	/** Requests waiting to be sent on socket to server. */
	private LinkedList<ServerRequest> sendQ;
	
	/** Server responses waiting to be delivered to waiting responseReceiver */
	private LinkedList<ServerResponse> recvQ;

	/** Last request id handed out. */
	private final AtomicInteger lastId;
	
	/** IDs corresponding to requests that timed out */
	private ArrayList<Integer> cancelledIds;
	
	/**
	 * Queue for getting the responseReceiver that has completed processing
	 * of a response from the server.
	 * Two types of objects can be put on the queue:
	 * Integer -> Synchronous mode - blocking on the recv q
	 * ResponseReceiver -> Async or deferred mode
	 */
	private BlockingQueue<Object> completedIDs;

	/** Response handlers that the receive thread calls with server responses. */
	private Map<Integer, ResponseReceiver> pendingReceivers;

	/** Asynchronous send thread */
	private SendThread sender;
	
	/** Async receive thread */
	private ReceiveThread receiver;
	
	/** Communication channel */
	private Socket sock;
	
	/** Records any IO error on the channel */
	private volatile Exception disconnectCause;
	
	/** True if someone has requested the channel to shut down */
	private boolean m_requestShutDown;
	
/**************************** Constructors *******************************/
	
	
	/** Creates comm channel to the specified server */
	CommunicationChannel(String serverName, int port) throws IOException {
		sendQ = new LinkedList<ServerRequest>();
		recvQ = new LinkedList<ServerResponse>();
		lastId = new AtomicInteger();
		cancelledIds = new ArrayList<Integer>();
		completedIDs = new LinkedBlockingQueue<Object>();
		pendingReceivers = new HashMap<Integer, ResponseReceiver>();
		// The connection is opened in the constructor and throws IOException if the host is
		// unreachable. The threads start only after the socket exists.
		this.sock = new Socket(serverName, port);
		sender = new SendThread(this.sock);
		sender.start();
		receiver = new ReceiveThread(this.sock);
		receiver.start();
	}

	/** Creates comm channel through which the server communicates with memleak.*/
	CommunicationChannel(Socket sock) throws IOException {
		sendQ = new LinkedList<ServerRequest>();
		recvQ = new LinkedList<ServerResponse>();
		lastId = new AtomicInteger();
		cancelledIds = new ArrayList<Integer>();
		completedIDs = new LinkedBlockingQueue<Object>();
		pendingReceivers = new HashMap<Integer, ResponseReceiver>();
		this.sock = sock;
		sender = new SendThread(sock);
		sender.start();
		receiver = new ReceiveThread(sock);
		receiver.start();
	}

/**************************** Inner classes for asynch comm ***************************/
	
	/**
	 * Thread calling methods in ResponseReceiver when responses from server
	 * are received.
	 */
	class ReceiveThread extends Thread {

		private Socket receiveSocket;
		private DataInputStream in;
		private long bytesRead;
		
		ReceiveThread(Socket sock) throws UnknownHostException, IOException {
			receiveSocket = sock;
			in = new DataInputStream(receiveSocket.getInputStream());
			setName("MemLeak Server Receive Thread");
			// Daemon threads, so an open channel does not keep the JVM alive.
			setDaemon(true);
		}

		/** Main receive thread loop */
		public void run() {
			while (keepRunning()) {
				readResponse();
			}
		}

		/** Reads a single response */
		private void readResponse() {
			try {
				// Read response header
				RequestType type = RequestType.get(in.readInt());
				MlpErr errCode = MlpErr.get(in.readInt());
				int flags = in.readInt();
				int id = in.readInt();
				int responseLength = in.readInt();
				bytesRead += 5 * 4;

				// Read response content
				byte[] buf = readContent(responseLength);
				bytesRead += responseLength;
				ServerResponse resp = new ServerResponse(type, errCode, flags, id, buf);

				// Process response
				postResponse(resp);
			} catch (IOException ex) {
				// Unless this side is shutting down (then the socket was closed on purpose and the
				// cause is already published), the server has gone: close everything down
				if (interrupted() == false && keepRunning()) {
					serverDisconnect(ex);
				}
				requestShutDown();
			} catch (Exception e) {
				// Make sure that we always allow interrupted threads to pass
				if (e instanceof InterruptedException == false) {
					// Any other exception escapes run() as a RuntimeException and ends the receive
					// thread.
					throw new RuntimeException(e);
				}
			}

			if (interrupted()) {
				requestShutDown();
			}
		}
		
		/**
		 * Reads the given number of content bytes, growing the buffer only
		 * as data actually arrives.
		 */
		private byte[] readContent(int length) throws IOException {
			if (length < 0) {
				throw new IOException("Invalid response length: " + length);
			}
			// The buffer grows as bytes arrive instead of being sized from the declared length up
			// front. Reads are in chunks of at most 8192, so a length of 20000 arrives as 8192,
			// 8192 and 3616. A length of 0 returns an empty array.
			final int chunkSize = Math.min(length, 8192);
			ByteArrayOutputStream content = new ByteArrayOutputStream(chunkSize);
			byte[] chunk = new byte[chunkSize];
			int remaining = length;
			while (remaining > 0) {
				// read may return fewer bytes than asked, hence the loop until remaining reaches
				// 0.
				int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
				if (n < 0) {
					throw new EOFException();
				}
				content.write(chunk, 0, n);
				remaining -= n;
			}
			return content.toByteArray();
		}

		void close() throws IOException {
			requestShutDown();
			// Closing the socket's input stream closes the socket, which unblocks a readInt that
			// interrupt() alone would not end.
			in.close();
			interrupt();
		}

		long getBytesRead() {
			return bytesRead;
		}
	}
	
	/** Sends requests that the server is waiting for. */
	class SendThread extends Thread {
		private Socket sendSocket;
		private DataOutputStream out;
		SendThread(Socket socket) throws UnknownHostException, IOException {
			sendSocket = socket;
			out = new DataOutputStream(sendSocket.getOutputStream());
			setName("MemLeak Server Send Thread");
			setDaemon(true);
		}
		
		/** Send thread loop */
		public void run() {
			boolean isConnected = true;
			try {
				// The sendQ lock is held for the whole loop and released only inside wait().
				// Draining and enqueuing therefore never interleave, so a notify cannot be missed.
				// Posters block while socket writes are in progress.
				synchronized(sendQ) {
					while (keepRunning()) {
						// Send all waiting requests
						if (sendQueuedData() == false) {
							// Server disconnected error!
							// Easier to just quit out of here without
							// touching sendQ anymore
							isConnected = false;
							break;
						}
						// This wait has no timeout and ends only on notifyAll from postRequest or
						// on interrupt from close().
						sendQ.wait();
					}	
				}
			} catch (InterruptedException ex) {
				// Thread interrupted, fall through
			} 
			
			// Disconnect from server
			if (isConnected && !sendSocket.isClosed() && !sendSocket.isOutputShutdown()) {
				try {
					sendRequest(new ServerRequest(RequestType.REQ_DISCONNECT));
					sendSocket.shutdownOutput();
				}
				catch (IOException ex) {
					// Probably because the server already is terminated.
					// We do not care because we are terminating soon anyway.
					MlpUtil.log(ex);
				}
			}
		}
		
		/**
		 * Send all queued requests to server.
		 * @return false on error, caller should quit on false return value
		 */
		private boolean sendQueuedData() {
			while (sendQ.isEmpty() == false) {
				ServerRequest req = sendQ.removeFirst();
				try {
					sendRequest(req);
				} catch (IOException ex) {
					serverDisconnect(ex);
					return false;
				}
			}
			return true;
		}

		/** Sends a single request */
		private void sendRequest(ServerRequest req)	throws IOException {

			synchronized (out) {
				// Write request itself
				final byte[] arr = req.getRequestData();
				// The wire code is the enum ordinal, so reordering RequestType constants changes
				// the protocol.
				out.writeInt(req.getType().ordinal());
				out.writeInt(req.getId());
				out.writeInt(arr.length);
				// Request layout is type, id, payload length and payload. The payload is written
				// only when it is non-empty.
				if (arr.length > 0) {
					out.write(arr);
				}
			}
		}
		
		void close() throws IOException {
			requestShutDown();
			interrupt();
		}
	}
	
/**************************** Methods for asynch comm ***************************/
	
	/**
	 * Entry point for calling methods in the ResponseReceiver when a server
	 * response has been received.
	 */
	private void postResponse(ServerResponse sr) {
		
		Integer reqID = sr.getId();
		ResponseReceiver receiver = null;
			
		// First check if we have a registered listener
		synchronized (pendingReceivers) {
			// The receiver is removed before receive() runs, so any later response with the same
			// id takes the recvQ path below.
			receiver = pendingReceivers.remove(reqID);
		}
		
		// If we found receiver we call it
		if (receiver != null) {
			// Need to sync here so that the caller can be properly blocked 
			// while the receiver receives
			synchronized (receiver) {
				// Call receive()
				boolean completed = true;
				try {
					// An exception from receive() is logged and still counts as completed, so a
					// waiter on completedIDs is released.
					completed = receiver.receive(sr);
				} catch (Exception ex) {
					MlpUtil.log(ex);
				}
				
				// When done we notify the caller that he can continue
				if (completed) {
					try {
						completedIDs.put(receiver);
					} catch (InterruptedException ex) {
						MlpUtil.log(ex);
					}
				}
			}
		} else {
			// Otherwise we have a synchronous request, put response
			// on receive q and signal waitForReply()
			synchronized (recvQ) {
				recvQ.addLast(sr);
				recvQ.notifyAll();
				
				// Signal completion of synchronous requests
				if (sr.isAsync() == false) {
					try {
						completedIDs.put(reqID);
					} catch (InterruptedException ex) {
						MlpUtil.log(ex);
					}
				}
			}
		}
	}

	/**
	 * Asynchronous request - post them here and a response handler will be
	 * called when the response has been received.
	 */
	void postRequestOnly(ServerRequest sr, ResponseReceiver receiver) {
		// After shutdown the request is dropped and the receiver is never called.
		if (keepRunning()) {
			// Synchronize the two so that request comes before response
			synchronized(sendQ) {
				final int reqID = postRequest(sr);
				
				// Put request in map
				synchronized (pendingReceivers) {
					pendingReceivers.put(reqID, receiver);
				}		
			}
		}
	}
	
	/**
	 * Asynchronous request - post them here and a response handler will be
	 * called when the response has been received.
	 */
	<T, S extends ResponseReceiver & IResult<T>> IResult<T> postRequest(ServerRequest sr, S receiver) {
		
		if (keepRunning() == false) {
			return new ExceptionResult<T>(new ConnectionClosedException());
		}

		// Synchronize the two so that request comes before response
		synchronized(sendQ) {
			final int reqID = postRequest(sr);
			
			// Put request in map
			synchronized (pendingReceivers) {
				pendingReceivers.put(reqID, receiver);
			}		
		}

		return receiver;
	}

	/** 
	 * Issues a request, returning the id assigned to the request.
	 * 
	 * @return the id of the request.
	 * @throws RuntimeException if the request has already been sent.
	 */
	int postRequest(ServerRequest sr){
		final int reqID;
		synchronized(sendQ) {
			// Ids start at 1 and are never 0 until the counter wraps negative after 2^31-1
			// requests. trySetId fails for a request that already has an id, so each request
			// object can be posted only once.
			if (!sr.trySetId(lastId.incrementAndGet())) {
				throw new RuntimeException("Request already sent!");
			}
			sendQ.addLast(sr);
			sendQ.notifyAll();
			reqID = sr.getId();
		}
		return reqID;
	}

	/** Posts a request and waits for reply in the same thread. */
	ServerResponse postRequestAndWait(ServerRequest req) throws SpiException {
		
		postRequest(req);
		return waitForReply(req.getId());
	}
	
	/**
	 * Waits for a reply to the specified request in the current thread. The 
	 * reply must occur within the specified number of millis or the call
	 * will abort. Specify Long.MAX_VALUE if you want to wait forever.
	 * @param id id of the blocking request.
	 * @param waitForAsync true if any response to an async request should
	 * also be returned.
	 * @param maxWaitMillis maximum number of millis to wait, i.e. how long
	 * waitForReply should wait for the request to complete.
	 */
	private ServerResponse waitForReply(int id, boolean waitForAsync, long maxWaitMillis)
		throws SpiException {
		
		// Long.MAX_VALUE is special-cased because currentTimeMillis()+MAX_VALUE would overflow
		// negative and time out at once.
		final long timeOutStamp = maxWaitMillis == Long.MAX_VALUE
			? Long.MAX_VALUE
			: System.currentTimeMillis() + maxWaitMillis;
		
		synchronized(recvQ) {
			while (true) {
				
				// Check errors
				if (disconnectCause != null) {
					throw new ConnectionClosedException(disconnectCause);
				}
				
				// Iterate over all entries on recvQ and break when
				// the request we are waiting for is found
				final Iterator<ServerResponse> iter = recvQ.iterator();
				while (iter.hasNext()) {
					final ServerResponse resp = iter.next();
					// Check out the reject list
					if (cancelledIds.remove(new Integer(resp.getId()))) {
						MlpUtil.logger().info("Got reply for cancelled request " + resp.getId());
						iter.remove();
						continue;
					}
					// Found the one we are waiting for?
					if (resp.getId() == id) {
						iter.remove();
						return resp;
					}
					// Looking for any reply and found a response to an async request?
					if (waitForAsync && resp.isAsync()) {
						iter.remove();
						return resp;
					}
				}

				// Not yet found, wait for notify (with timeout)
				final long millisLeft = timeOutStamp - System.currentTimeMillis();
				if (millisLeft > 0) {
					try {
						recvQ.wait(millisLeft);
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
						throw new MLPException("Interrupted waiting for reply");
					}
					continue;
				}
				
				// If someone wanted a quick answer it is ready now
				if (maxWaitMillis == 0) {
					return null;
				}

				if (!waitForAsync) {
					// The id is recorded so that a reply arriving after the timeout is discarded
					// instead of staying on recvQ.
					cancelledIds.add(new Integer(id));
				}
				throw new MLPException("Timed out waiting for reply");
			}
		}
	}
	
	/** Waits forever for any reply to an async request. */
	ServerResponse waitForAsyncReply() throws SpiException {
		// Id 0 is never handed out before the counter wraps, so only responses flagged async can
		// match.
		return waitForReply(0, true, Long.MAX_VALUE);
	}
	
	/** Returns the reply for the given id if already received, otherwise null */
	ServerResponse pollForReply(int id) throws SpiException {
		return waitForReply(id, false, 0);
	}

	/** Waits forever for a response */
	ServerResponse waitForReply(int id) throws SpiException {
		return waitForReply(id, false, Long.MAX_VALUE);
	}

	/** Waits for a response up to timeoutMillis millis */
	ServerResponse waitForReply(int id, int timeoutMillis) throws SpiException {
		return waitForReply(id, false, timeoutMillis);
	}
	
/********************************** Disconnection facilities ****************************/
	
	
	/** Instance specific server disconnect */
	private void serverDisconnect(IOException ex) {
		// Close socket
		try {
			// The socket is closed first so that the thread blocked on the other direction fails
			// out of its I/O.
			sock.close();
		} catch (IOException ignored) {
		}
		
		// Signal cleanup to objects watching disconnect
		try {
			disconnectWithException(ex);
		} catch (IOException ignored) {
		}
		
		// Clean up comm channel
		synchronized (sendQ) {
			sendQ.clear();
		}
		synchronized (recvQ) {
			recvQ.clear();
		}
	}
	
	/** 
	 * All functions that are loops within infinite loops (send/receive threads etc)
	 * must call this before every iteration since requestShutDown() can be issued
	 */
	private synchronized boolean keepRunning() {
		return !m_requestShutDown;
	}
	
	/**
	 * Signals to our send and receive threads that they should terminate. The 
	 * loop calling this method may then terminate even before the actual
	 * threads have terminated.
	 */
	private synchronized void requestShutDown() {
		m_requestShutDown = true;
	}
	
	/** External users call this to break down the communication channel */
	void disconnect() throws IOException {
		disconnectWithException(new ConnectionClosedException());
	}
	
	/**
	 * Waits for the send and receive threads to quit, or until
	 * SHUTDOWN_TIMEOUT_MILLIS millis has elapsed.
	 * Also all threads waiting for replies are woken up and all pending
	 * response receivers are terminated with the given exception.
	 * Also the socket is closed.
	 */
	void disconnectWithException(Exception ex) throws IOException {
		
		// Make sure that all currently waiting receivers get their exception
		// thrown, i.e. results as per shutdown
		synchronized(recvQ) {
			// Set under the recvQ lock with notifyAll, so every thread in waitForReply wakes and
			// throws ConnectionClosedException.
			disconnectCause = ex;
			recvQ.notifyAll();
		}
		// Fail all the replies
		cleanupPendingRecievers(ex);
		requestShutDown();
		try {
			sender.close();
			// Each join is bounded to SHUTDOWN_TIMEOUT_MILLIS, so this can return after about 2 s
			// with threads still alive.
			sender.join(SHUTDOWN_TIMEOUT_MILLIS);

			// Receive thread may not terminate though
			receiver.join(SHUTDOWN_TIMEOUT_MILLIS);
		} catch (InterruptedException ex2) {
			MlpUtil.log(ex2);
			// Probably here because someone called Thread.interrupt() on the
			// current thread. If so, then continue to signal the receiver
			// to shut down anyway
			receiver.close();
			return;
		} finally {
			// Nuke socket
			sock.close();
		}
	}
	
	/**
	 * Cleanup that terminates all waiting receivers 
	 * and removes them from the pending list.
	 */
	private void cleanupPendingRecievers(Exception ex) {

		// Access the pendingReceivers table as short as possible, but
		// work on a copy so that the receivers don't modify it
		// while we are holding the lock.
		List<ResponseReceiver> copy;
		synchronized (pendingReceivers) {
			// The copy is taken under the lock, and terminate() runs outside it.
			copy = new ArrayList<ResponseReceiver>(pendingReceivers.values());
			pendingReceivers.clear();
		}
		
		// Forge ahead from the copy and terminate the receivers
		for (ResponseReceiver respReceiver : copy) {
			// Locks the receiver, as postResponse does, so terminate() and receive() never overlap
			// for one receiver.
			synchronized (respReceiver) {
				try {
					respReceiver.terminate(ex);	
				} catch(Exception e) {
					MlpUtil.log(e);
				}
				try {
					// Each terminated receiver is also queued as completed, so threads waiting on
					// completedIDs are released.
					completedIDs.put(respReceiver);
				} catch (InterruptedException e) {
					MlpUtil.log(e);
				}
			}
		}
	}

	/** Returns true if the communication channel is 'alive' */
	boolean isConnected() {
		// isConnected() stays true after close() once a socket has connected, hence the separate
		// isClosed check.
		if(sock.isConnected() && (sock.isClosed() == false)) {
			return true;
		}
		return false;
	}
	
	/** Returns bytes read over socket since the comm channel was created */
	long getBytesRead() {
		return receiver.getBytesRead();
	}

	/**
	 * The queue holds an Integer id for completed synchronous requests and the ResponseReceiver
	 * for async ones.
	 */
	BlockingQueue<Object> getCompletedIdQueue() {
		return completedIDs;
	}

}
