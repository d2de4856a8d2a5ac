package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.type.IFieldType;

import lombok.Value;

/**
 * A column of the result set, with the type to read it as.
 */
@Value
public class SqlResultColumn {

  /** Name of the column in the result set. */
  SanitizedColumnIdentifier reference;

  /** Type of the values of the column. */
  IFieldType type;
}
