package com.ixdaro.lic.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/** Wraps any encountered error related to the licenses. */
public class LicenseRuntimeException extends IxdaRoRuntimeException {

  /** Serial Version UID */
  private static final long serialVersionUID = -1981567317810267080L;

  /**
   * Builds a new {@link LicenseRuntimeException}.
   *
   * @param message The message for this exception
   */
  public LicenseRuntimeException(final String message) {
    // This exception is unchecked, so it needs no throws clause. Handlers catching
    // IxdaRoRuntimeException also receive it.
    super(message);
  }

  /**
   * Builds a new {@link LicenseRuntimeException}.
   *
   * @param cause The cause of this exception
   */
  public LicenseRuntimeException(final Throwable cause) {
    super(cause);
  }

  /**
   * Builds a new {@link LicenseRuntimeException}.
   *
   * @param message The message for this exception
   * @param cause The cause of this exception
   */
  public LicenseRuntimeException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
