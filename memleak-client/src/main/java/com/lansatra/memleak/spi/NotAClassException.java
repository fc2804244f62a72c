package com.lansatra.memleak.spi;

/**
 * Thrown when an operation expects the ID of a class, but the provided ID does
 * not denote a class.
 *
 */
@SuppressWarnings("serial")
public class NotAClassException extends SpiException {

  /**
   * The message is passed through unchanged.
   */
  public NotAClassException(String message) {
    super(message);
  }

}
