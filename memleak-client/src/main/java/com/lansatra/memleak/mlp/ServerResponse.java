/*
 * Holds one decoded protocol reply: its request type, error code, flag bits, ID, payload bytes and
 * the time the reply object was built. Callers first call the throw method that matches the
 * exceptions they can report, then read the payload through createDataInputStream or
 * createInspectStream, which return a stream only when the error code is NONE. For an error reply
 * the payload starts with a UTF message, which getErrorMessage reads from offset zero, so each
 * read makes a fresh stream over the same array.
 */
package com.lansatra.memleak.mlp;

import com.lansatra.memleak.GarbageCollectedException;
import com.lansatra.memleak.ITruncatable;
import com.lansatra.memleak.OperationException;
import com.lansatra.memleak.TimedOutException;
import com.lansatra.memleak.TooComplexException;
import com.lansatra.memleak.spi.NoSuchIdException;
import com.lansatra.memleak.spi.NotAClassException;
import com.lansatra.memleak.spi.NotAnArrayException;
import com.lansatra.memleak.spi.SpiException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

class ServerResponse {
  /**
   * The flag bits are 1, 2, 4 and 8; getFlagsAsReason keeps the asynchronous bit apart from the
   * three truncation reasons.
   */
  private static final int FLAG_ASYNCH = 0x1;
  private static final int FLAG_TIMED_OUT = FLAG_ASYNCH << 1;
  private static final int FLAG_LIMITED_COMPLEXITY = FLAG_TIMED_OUT << 1;
  private static final int FLAG_LIMITED_ELEMENTS = FLAG_LIMITED_COMPLEXITY << 1;

  private final RequestType requestType;
  private final byte[] data;
  private final MlpErr mlpError;
  private final int flags;
  private final int id;
  /**
   * Set when this object is constructed, not when the matching request was sent.
   */
  private final long receivedTimeStamp = System.currentTimeMillis();

  ServerResponse(final RequestType type,
                 final MlpErr mlpError,
                 final int flags,
                 final int id,
                 final byte[] data) {
    // These assertions run only when assertions are enabled; otherwise null arguments are stored
    // as given and fail later, for example when a switch on a null mlpError throws
    // NullPointerException.
    assert type != null;

    this.requestType = type;
    this.flags = flags;
    this.id = id;

    assert data != null : "RequestType=" + type + ", flags=" + flags;
    this.data = data;

    assert mlpError != null : "RequestType=" + type + ", flags=" + flags;
    this.mlpError = mlpError;
  }

  /**
   * throwSpiError returns only for NONE, so every error reply throws here before any stream is
   * built; the stream reads the payload from its start.
   */
  DataInputStream createDataInputStream() throws SpiException {
    throwSpiError();
    return new DataInputStream(new ByteArrayInputStream(data));
  }

  /**
   * Checking ID_DISCARDED first surfaces it as GarbageCollectedException rather than the
   * MLPException wrapper that throwSpiError would produce.
   */
  DataInputStream createInspectStream() throws GarbageCollectedException, SpiException {
    throwGCError();
    return createDataInputStream();
  }

  void throwGCError() throws GarbageCollectedException {
    if (mlpError == MlpErr.ID_DISCARDED)
      throw new GarbageCollectedException(getErrorMessage());
  }

  /**
   * Returns without throwing for every code except TIMED_OUT and TOO_COMPLEX, including NONE; a
   * caller that wants these two as their own exceptions must call this before throwSpiError, which
   * wraps them in MLPException.
   */
  void throwOperationError() throws OperationException {
    switch (mlpError) {
      case TIMED_OUT:
        throw new TimedOutException(getErrorMessage());

      case TOO_COMPLEX:
        throw new TooComplexException(getErrorMessage());

    }
  }

  void throwOperationOrGCError() throws GarbageCollectedException, OperationException {
    switch (mlpError) {
      case ID_DISCARDED:
        throw new GarbageCollectedException(getErrorMessage());

      case TIMED_OUT:
        throw new TimedOutException(getErrorMessage());

      case TOO_COMPLEX:
        throw new TooComplexException(getErrorMessage());

    }
  }

  /**
   * The order matters: calling throwSpiError first would report a discarded ID as a wrapped
   * MLPException instead of GarbageCollectedException.
   */
  void throwGCOrSpiError() throws SpiException, GarbageCollectedException {
    throwGCError();
    throwSpiError();
  }

  void throwSpiError() throws SpiException {
    // NOTE: This method relies on its caller to throw OperationExceptions if
    // needed.
    switch (mlpError) {
      case NONE:
        return;

      // UnsupportedOperationException here and ArrayIndexOutOfBoundsException below are unchecked,
      // so they escape even though only SpiException is declared.
      case REQ_UNSUPPORTED:
        throw new UnsupportedOperationException(getErrorMessage());

      case END_OF_PACKET:
        throw new MLPException("On server: " + getErrorMessage());

      case ID_UNUSED:
        throw new NoSuchIdException(getErrorMessage());

      case ID_DISCARDED:
        // unhandled always throws an MLPException wrapping the given exception, so this case and
        // the two like it never fall through into the next case.
        SpiException.unhandled(new GarbageCollectedException(getErrorMessage()));

      case ID_NOT_CLASS:
        throw new NotAClassException(getErrorMessage());

      case ID_NOT_ARRAY:
        throw new NotAnArrayException(getErrorMessage());

      case INDEX_OUT_OF_BOUNDS:
        throw new ArrayIndexOutOfBoundsException(getErrorMessage());

      case TIMED_OUT:
        SpiException.unhandled(new TimedOutException(getErrorMessage()));

      case TOO_COMPLEX:
        SpiException.unhandled(new TooComplexException(getErrorMessage()));

    }

    // Any other error code ends up as a generic MLPException.
    throw new MLPException(getErrorMessage());
  }

  RequestType getType() {
    return requestType;
  }

  boolean isAsync() {
    if ((flags & FLAG_ASYNCH) != 0)
      return true;

    return false;
  }

  ITruncatable.Reason getFlagsAsReason() {
    // Masking off the async bit and taking the lowest remaining bit gives timeout precedence over
    // complexity, and complexity over elements; for example, flags 0xE (2|4|8) yields 0x2 and so
    // TIMEOUT, while flags 0x1 or 0 yield 0 and end in null.
    final int lowFlag = Integer.lowestOneBit(flags & ~FLAG_ASYNCH);

    switch (lowFlag) {
      case FLAG_LIMITED_COMPLEXITY:
        return ITruncatable.Reason.COMPLEXITY_LIMIT;

      case FLAG_LIMITED_ELEMENTS:
        return ITruncatable.Reason.ELEMENT_LIMIT;

      case FLAG_TIMED_OUT:
        return ITruncatable.Reason.TIMEOUT;

    }

    // Don't know the reason!
    return null;
  }

  int getId() {
    return id;
  }
  
  boolean isError() {
    if (mlpError != MlpErr.NONE)
      return true;

    return false;
  }

  MlpErr getError() {
    return mlpError;
  }

  /**
   * readUTF expects a two-byte length followed by modified UTF-8; a payload that is too short or
   * malformed is logged and yields null, as does a reply with no error, so exception messages
   * built from this may be null.
   */
  String getErrorMessage() {

    if (isError()) {
      try {
        final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        return dis.readUTF();
      } catch (final IOException e) {
        MlpUtil.log(e);
        return null;
      }
    }

    return null;
  }

  long getReceiveTimeStamp() {
    return receivedTimeStamp;
  }
}
