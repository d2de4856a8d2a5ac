package com.ixdaro.database.internal.schema;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Unchecked, so schema alteration paths can throw it without declaring it.
 */
public class UnsupportedDatabaseAlterationOperation extends IxdaRoRuntimeException {

  /**
   * The serial number is fixed explicitly, so serialized instances stay readable while this value
   * is unchanged.
   */
  private static final long serialVersionUID = 60007L;

  /** Constructor. */
  public UnsupportedDatabaseAlterationOperation() {
    super();
  }

  /**
   * Secondary constructor
   *
   * @param message the encapsulated exception message
   */
  public UnsupportedDatabaseAlterationOperation(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Secondary constructor
   *
   * @param message the encapsulated exception message
   */
  public UnsupportedDatabaseAlterationOperation(String message) {
    super(message);
  }

}
