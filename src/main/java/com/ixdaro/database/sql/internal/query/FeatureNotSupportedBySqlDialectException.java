package com.ixdaro.database.sql.internal.query;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Exception thrown when a feature is not supported by the SQL dialect of the database.
 *
 */
public final class FeatureNotSupportedBySqlDialectException extends IxdaRoRuntimeException {

  /**
   * Constructor.
   *
   * @param message A detailed message for this exception describing which feature is not supported.
   */
  public FeatureNotSupportedBySqlDialectException(final String message) {
    // Carries only the message that names which feature is unsupported.
    super(message);
  }
}
