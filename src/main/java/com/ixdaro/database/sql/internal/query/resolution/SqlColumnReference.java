package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;

import lombok.Value;

/**
 * Reference to a column of the SQL query, by the name it is selected under.
 */
@Value
public class SqlColumnReference {

  /** Name of the column in the query. */
  SanitizedColumnIdentifier reference;
}
