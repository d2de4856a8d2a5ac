/*
 * Wraps a single-column reader so that a SQL NULL boolean yields a configured default, and read
 * returns the same result boxed.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;

/**
 * Return default value on boolean (ie. primitive type) is null.
 *
 */
public class WithDefaultBooleanResultSetReader implements IResultSetReader {

  private final ASingleResultSetReader booleanReader;
  private final boolean defaultValue;

  /**
   * Constructor.
   *
   * @param booleanReader
   * @param defaultValue
   */
  public WithDefaultBooleanResultSetReader(
      ASingleResultSetReader booleanReader, boolean defaultValue) {
    this.booleanReader = booleanReader;
    this.defaultValue = defaultValue;
  }

  @Override
  public boolean readBoolean(ResultSet resultSet) {
    // The read must come first, so the result set holds this column's state when
    // resolveNullableValue looks at it.
    boolean value = this.booleanReader.readBoolean(resultSet);
    // Given the value just read and the default, resolveNullableValue picks one; with default
    // true, a NULL column gives true.
    return this.booleanReader.resolveNullableValue(resultSet, value, this.defaultValue);
  }

  @Override
  public Object read(ResultSet resultSet) {
    return readBoolean(resultSet);
  }
}
