package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;

/**
 * Assumes the value can be null: {@link #read(ResultSet)} returns null for a null value, while
 * {@link #readLong(ResultSet)} (ie. primitive type) fails if the read value was null.
 */
public class NullableLongResultSetReader implements IResultSetReader {

  private final ASingleResultSetReader longReader;

  /**
   * Constructor.
   *
   * @param longReader
   */
  public NullableLongResultSetReader(ASingleResultSetReader longReader) {
    this.longReader = longReader;
  }

  @Override
  public long readLong(ResultSet resultSet) {
    long value = longReader.readLong(resultSet);
    // The null check must follow the read, because it relies on the column having just been read.
    IResultSetReader.ensurePrimitiveWasNotNull(resultSet, longReader.getIndex());
    return value;
  }

  @Override
  public Object read(ResultSet resultSet) {
    // The primitive read comes first so the wrapped reader can then tell whether it was a SQL
    // NULL.
    long value = longReader.readLong(resultSet);
    return longReader.resolveNullableValue(resultSet, value, null);
  }
}
