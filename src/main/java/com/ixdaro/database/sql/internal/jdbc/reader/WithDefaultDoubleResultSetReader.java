/*
 * Wraps a single-column reader so that a SQL NULL double yields a configured default, and read
 * returns the same result boxed.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;

/**
 * Return default value on double (ie. primitive type) is null.
 *
 */
public class WithDefaultDoubleResultSetReader implements IResultSetReader {

  private final ASingleResultSetReader doubleReader;
  private final double defaultValue;

  /**
   * Constructor.
   *
   * @param doubleReader
   * @param defaultValue
   */
  public WithDefaultDoubleResultSetReader(ASingleResultSetReader doubleReader, double defaultValue) {
    this.doubleReader = doubleReader;
    this.defaultValue = defaultValue;
  }

  @Override
  public double readDouble(ResultSet resultSet) {
    // Reading first leaves the result set in its post-read state for resolveNullableValue.
    double value = doubleReader.readDouble(resultSet);
    // The default is used only for a NULL column; a stored 0.0 is kept, so with default -1.0 a
    // NULL gives -1.0 and a real 0.0 stays 0.0.
    return doubleReader.resolveNullableValue(resultSet, value, defaultValue);
  }

  @Override
  public Object read(ResultSet resultSet) {
    return readDouble(resultSet);
  }
}
