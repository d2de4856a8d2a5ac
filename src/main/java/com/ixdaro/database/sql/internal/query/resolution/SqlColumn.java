package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.type.IFieldType;

import lombok.Value;

/**
 * A column of the SQL query, with the type of its values.
 */
@Value
public class SqlColumn {

  /** Reference of the column in the query. */
  SqlColumnReference reference;

  /** Type of the values of the column. */
  IFieldType type;
}
