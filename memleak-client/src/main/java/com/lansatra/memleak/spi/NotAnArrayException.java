package com.lansatra.memleak.spi;

/**
 * Thrown when an operation expects the ID of an array, but the provided ID does
 * not denote an array.
 *
 */
@SuppressWarnings("serial")
public class NotAnArrayException extends SpiException {

  /**
   * The message is passed through unchanged.
   */
  public NotAnArrayException(String message) {
    super(message);
  }

}
