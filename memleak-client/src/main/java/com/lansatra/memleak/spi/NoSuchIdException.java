package com.lansatra.memleak.spi;

/**
 * Thrown when an operation is requested for an ID that is not known to the
 * agent.
 *
 * This is an SPI-exception and only applies to IDs returned by the protocol
 * server. It can never happen with IDs that have been part of a request, but was
 * specifed by an external source (read from a jfr-file for instance).
 *
 */
@SuppressWarnings("serial")
public class NoSuchIdException extends SpiException {

  /**
   * The message is the text taken from the server reply.
   */
  public NoSuchIdException(String message) {
    super(message);
  }

}
