/*
 * Carries framed binary requests to a server over one socket and matches the framed responses back
 * to callers. Callers append requests to sendQ through postRequest, and a daemon send thread
 * drains that queue under its lock, writing type, id, length and payload. A daemon receive thread
 * reads five ints and a payload for each response and appends it to recvQ, where waitForReply
 * scans for a matching id or any async reply. Both threads loop while the shared shutdown flag is
 * clear; a disconnect publishes its cause under the recvQ lock so that waiters throw it, then
 * stops the threads and closes the socket.
 */
package com.lansatra.memleak;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * CommunicationChannel Class which handles all communication with a JRM memory leak server.
 * 
 * 
 */
class CommunicationChannel {
  /**
   * Bound in milliseconds for each join on the send and receive threads during disconnect, so a
   * thread that does not finish cannot hold up shutdown past these waits.
   */
  private static final int SHUTDOWN_TIMEOUT_MILLIS = 1000;

  /**
   * Pending ServerRequest objects, guarded by their own monitor, which the send thread also waits
   * on for new work.
   */
  private LinkedList sendQ = new LinkedList();

  /**
   * Received ServerResponse objects not yet claimed by a caller; this list's monitor also guards
   * cancelledIds and the publishing of disconnectCause.
   */
  private LinkedList recvQ = new LinkedList();

  /**
   * Ids of requests whose wait timed out, stored as Integer; a later reply with such an id is
   * dropped and the id removed. It is touched only while holding recvQ's lock.
   */
  private ArrayList cancelledIds = new ArrayList();

  private SendThread sender;

  private ReceiveThread receiver;

  /** sock the socket communicating with the JRM memory leak server. */
  private Socket sock;

  /**
   * Set when a disconnect starts; volatile and written under recvQ's lock, so waiters woken by
   * notifyAll see it and rethrow it.
   */
  private volatile IOException disconnectCause;

  /**
   * Read and written only through the synchronized keepRunning and requestShutDown, so both
   * threads see the change.
   */
  private boolean m_requestShutDown;

  /**
   * A failed connect throws before either thread is created; otherwise both threads share this one
   * socket.
   */
  CommunicationChannel(String host, int port) throws IOException {
    sock = new Socket(host, port);

    sender = new SendThread(sock);
    sender.start();
    receiver = new ReceiveThread(sock);
    receiver.start();
  }

  class ReceiveThread extends Thread {
    private Socket receiveSocket;

    private DataInputStream in;

    ReceiveThread(Socket sock) throws UnknownHostException, IOException {
      receiveSocket = sock;
      in = new DataInputStream(receiveSocket.getInputStream());

      setName("MemLeak Server Receive Thread");
      // Daemon, so a read blocked on the socket does not keep the JVM alive.
      setDaemon(true);
    }

    public void run() {
      while (keepRunning()) {
        readResponse();
      }
    }

    private void readResponse() {
      try {
        // Response header is five big-endian ints in this order; isError and isAsync count as true
        // when nonzero.
        int type = in.readInt(), isError = in.readInt(), isAsync = in
            .readInt(), id = in.readInt(), length = in.readInt();

        byte[] data = readData(length);
        postResponse(new ServerResponse(type, isError != 0, isAsync != 0, id, data));
      } catch (IOException ex) {
        // interrupted() clears the interrupt flag. So if it is true here, the later check at the
        // end of this method sees false. A read that fails because this side is shutting down
        // keeps the cause that disconnect published.
        if (!interrupted() && keepRunning()) {
          serverDisconnect(ex);
        }
        requestShutDown();
      } catch (Exception e) {
        if (!(e instanceof InterruptedException)) {
          throw new RuntimeException(e);
        }
      }

      if (interrupted()) {
        requestShutDown();
      }
    }

    /**
     * Reads exactly length bytes in chunks of at most 8192, so the buffer grows only as bytes
     * actually arrive; for a length of 20000 it reads up to 8192, 8192, then 3616. A length of
     * zero returns an empty array, and a negative length or early end of stream raises
     * IOException, which readResponse handles as a disconnect.
     */
    private byte[] readData(int length) throws IOException {
      if (length < 0) {
        throw new IOException("Invalid response length: " + length);
      }
      int chunkSize = Math.min(length, 8192);
      ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
      byte[] chunk = new byte[chunkSize];
      int remaining = length;
      while (remaining > 0) {
        int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
        if (n < 0) {
          throw new EOFException();
        }
        buf.write(chunk, 0, n);
        remaining -= n;
      }
      return buf.toByteArray();
    }

    /**
     * Sets the flag first, so when the pending read fails on the closed stream, readResponse skips
     * serverDisconnect and keeps the cause already published.
     */
    void close() throws IOException {
      requestShutDown();
      in.close();
      interrupt();
    }

  }

  class SendThread extends Thread {
    private Socket sendSocket;

    private DataOutputStream out;

    SendThread(Socket socket) throws UnknownHostException, IOException {
      sendSocket = socket;
      out = new DataOutputStream(sendSocket.getOutputStream());

      setName("MemLeak Server Send Thread");
      setDaemon(true);
    }

    public void run() {
      try {
        // The sendQ lock is held for the whole loop and released only inside wait, so postRequest
        // can add items only while this thread waits; because the queue is drained before each
        // wait, no notify is missed.
        synchronized (sendQ) {
          while (keepRunning()) {
            // A write failure has already run serverDisconnect, so the thread exits without
            // sending the shutdown request.
            if (!sendQueuedData())
              return;
            sendQ.wait();
          }
        }
      } catch (InterruptedException e) {
      }

      if (sendSocket.isClosed() || sendSocket.isOutputShutdown())
        return;

      try {
        // request type 11 tells the server that this side is shutting down
        sendRequest(new ServerRequest(11));
        // Half-closes only the output, so the server sees end of stream while replies can still be
        // read.
        sendSocket.shutdownOutput();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    private boolean sendQueuedData() {
      while (!sendQ.isEmpty()) {
        ServerRequest req = (ServerRequest) sendQ.removeFirst();
        try {
          sendRequest(req);
        } catch (IOException ex) {
          serverDisconnect(ex);
          return false;
        }
      }
      return true;
    }

    /**
     * Locking on out keeps the four writes of one frame from interleaving with another frame's
     * writes.
     */
    private void sendRequest(ServerRequest req) throws IOException {
      synchronized (out) {
        byte[] data = req.getRequestData();
        out.writeInt(req.getType());
        out.writeInt(req.getId());
        out.writeInt(data.length);
        if (data.length > 0) {
          out.write(data);
        }
      }
    }

    void close() throws IOException {
      requestShutDown();
      interrupt();
    }

  }

  private void postResponse(ServerResponse sr) {
    synchronized (recvQ) {
      recvQ.addLast(sr);
      recvQ.notifyAll();
    }
  }

  void postRequest(ServerRequest sr) {
    synchronized (sendQ) {
      sendQ.addLast(sr);
      sendQ.notifyAll();
    }
  }

  /**
   * Blocks with no timeout until the reply carrying this request's id arrives or a disconnect
   * cause is thrown.
   */
  ServerResponse postRequestAndWait(ServerRequest req) throws IOException {
    postRequest(req);
    return waitForReply(req.getId());
  }

  /**
   * On every wake-up the whole queue is scanned: replies for cancelled ids are discarded, a
   * matching id is removed and returned, and with waitForAsync set any async reply is returned as
   * well. A maxWaitTime of zero waits forever, because wait(0) has no timeout and the timeout
   * check needs a positive value.
   */
  private ServerResponse waitForReply(int id, boolean waitForAsync,
      long maxWaitTime) throws IOException {
    synchronized (recvQ) {

      long timeLeft = maxWaitTime;

      while (true) {
        // start is reset on each pass, so timeLeft shrinks by each pass's elapsed time; for
        // example, maxWaitTime 5000 with passes of 3000 and 2500 leaves -500 and times out.
        long start = System.currentTimeMillis();

        // This handles the case where the server disconnects already
        // while we're waiting
        if (disconnectCause != null) {
          throw disconnectCause;
        }

        Iterator iter = recvQ.iterator();
        while (iter.hasNext()) {
          ServerResponse resp = (ServerResponse) iter.next();
          if (cancelledIds.contains(new Integer(resp.getId()))) {
            System.err.println("Got reply for cancelled request "
                + resp.getId());
            cancelledIds.remove(new Integer(resp.getId()));
            iter.remove();
            continue;
          }

          if (resp.getId() == id) {
            iter.remove();
            return resp;
          } else {
            if (waitForAsync && resp.isAsync()) {
              iter.remove();
              return resp;
            }
          }
        }
        // wait if not found
        try {
          recvQ.wait(maxWaitTime);

          long finish = System.currentTimeMillis();
          long elapsed = finish - start;
          timeLeft -= elapsed;
          if (maxWaitTime > 0 && timeLeft < 0) {
            // Recording the id lets a reply that arrives after the timeout be discarded instead of
            // staying in recvQ.
            cancelledIds.add(new Integer(id));
            throw new IOException("Timed out waiting for reply");
          }
        } catch (InterruptedException e) {
          // Restores the interrupt status that wait cleared before turning the interruption into
          // an IOException.
          Thread.currentThread().interrupt();
          throw new InterruptedIOException("Interrupted waiting for reply");
        }
      }
    }
  }

  ServerResponse waitForAsyncReply() throws IOException {
    // Id 0 with waitForAsync set returns the first async reply, or any reply whose id is 0.
    return (waitForReply(0, true, 0));
  }

  ServerResponse waitForReply(int id) throws IOException {
    return (waitForReply(id, false, 0));
  }

  ServerResponse waitForReply(int id, int timeoutMillis) throws IOException {
    return (waitForReply(id, false, timeoutMillis));
  }

  /**
   * Called by either thread on an I/O failure: it closes the socket, runs the normal disconnect
   * with the failure as cause while ignoring close errors, then drops every queued request and
   * response.
   */
  private void serverDisconnect(IOException ex) {
    try {
      sock.close();
    } catch (IOException e) {
    }
    try {
      disconnectWithException(ex);
    } catch (IOException e) {
    }

    synchronized (sendQ) {
      sendQ.clear();
    }
    synchronized (recvQ) {
      recvQ.clear();
    }
  }

  private synchronized boolean keepRunning() {
    return !m_requestShutDown;
  }

  private synchronized void requestShutDown() {
    m_requestShutDown = true;
  }

  /**
   * Records a ConnectionClosedException as the cause, so any later waitForReply throws it.
   */
  void disconnect() throws IOException {
    disconnectWithException(new ConnectionClosedException());
  }

  /**
   * The cause is published and waiters are woken first; the sender is then told to stop so it can
   * send its final request and half-close before the socket is closed in finally. If this thread
   * is interrupted while joining, the receiver is closed directly.
   */
  void disconnectWithException(IOException ex) throws IOException {
    // Publish the disconnect cause and wake waiting threads before
    // closing the socket.

    synchronized (recvQ) {
      disconnectCause = ex;
      recvQ.notifyAll();
    }

    requestShutDown();
    try {
      sender.close();
      sender.join(SHUTDOWN_TIMEOUT_MILLIS);
      receiver.join(SHUTDOWN_TIMEOUT_MILLIS);
    } catch (InterruptedException e) {
      e.printStackTrace();
      receiver.close();
    } finally {
      sock.close();
    }
  }

  /**
   * isConnected stays true once a connection was made, so the isClosed check is what turns this
   * false after a local close.
   */
  boolean isConnected() {
    if (!sock.isConnected() || sock.isClosed()) {
      return false;
    }

    return true;
  }
}
