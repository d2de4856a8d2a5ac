package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;

import lombok.Value;

/**
 * Reference to a column of the result set of a query, by its name in the result set.
 */
@Value
public class SqlColumnResultReference {

  /** Name of the column in the result set. */
  SanitizedColumnIdentifier reference;

  /**
   * @return the name of the column to read in the result set
   */
  public SanitizedColumnIdentifier toFieldReference() {
    // Returns the stored identifier unchanged; the result set name is the reference itself.
    return reference;
  }
}
