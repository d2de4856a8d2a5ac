/*
 * Reads one column with getTimestamp and converts it to an Instant, keeping SQL NULL as null.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;

public class TimestampToInstantResultSetReader extends ASingleResultSetReader {

  /**
   * Constructor.
   *
   * @param index
   */
  public TimestampToInstantResultSetReader(int index) {
    super(index);
  }

  @Override
  public Instant read(ResultSet resultSet) {
    try {
      final Timestamp jdbcTimestamp = resultSet.getTimestamp(getIndex());
      // The null check is needed before toInstant. Timestamp.toInstant keeps the nanoseconds of
      // the Timestamp, so precision finer than milliseconds is not lost.
      return jdbcTimestamp == null ? null : jdbcTimestamp.toInstant();
    } catch (final SQLException e) {
      throw IResultSetReader.wrapError(e, resultSet, getIndex());
    }
  }
}
