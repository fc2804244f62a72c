package com.lansatra.memleak.spi;

import com.lansatra.memleak.MemLeakException;
import com.lansatra.memleak.mlp.MLPException;

/**
 * Thrown due to problems in the agent. These usually happens as a result of a
 * protocol error of some sort. While not all subclasses can be foreseen, some
 * specific kinds of errors are handled by their own subclasses.
 *
 * This is a general SPI-exception and applies only to IDs returned by the
 * protocol server. It can never happen with IDs that have been part of a
 * request, but was specifed by an external source (read from a jfr-file for
 * instance).
 *
 */
@SuppressWarnings("serial")
public class SpiException extends MemLeakException {
  /**
   * Never returns normally. It always throws an MLPException wrapping e. The generic return type
   * lets callers write "return unhandled(e)" in methods of any return type.
   */
  public static <T> T unhandled(final Exception e) throws SpiException {
    throw new MLPException(e);
  }

  public SpiException(final String message) {
    super(message);
  }

  public SpiException(final Throwable cause) {
    super(cause);
  }

}
