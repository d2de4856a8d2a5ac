package com.ixdaro.database.sql.internal.jdbc;

import java.sql.JDBCType;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Value class that is still open for subclassing: fields are read-only, but the class is not
 * final.
 */
@Value
@NonFinal
public class ExternalFieldType {

  /** The JDBC type of the field. */
  JDBCType jdbcType;

  /**
   * Type name as reported by the database, kept next to the generic JDBC type.
   */
  String typeName;
}
