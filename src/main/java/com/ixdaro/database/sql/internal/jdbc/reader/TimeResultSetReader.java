package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.time.LocalTime;
import java.util.concurrent.TimeUnit;

public class TimeResultSetReader extends ASingleResultSetReader {

  /**
   * Constructor.
   *
   * @param index
   */
  public TimeResultSetReader(int index) {
    super(index);
  }

  @Override
  public LocalTime read(ResultSet resultSet) {
    try {
      Time jdbcTime = resultSet.getTime(getIndex());
      // getTime counts milliseconds since the epoch, so 3600000 ms becomes 01:00 as a nano of day.
      return jdbcTime == null
          ? null
          : LocalTime.ofNanoOfDay(TimeUnit.MILLISECONDS.toNanos(jdbcTime.getTime()));
    } catch (final SQLException e) {
      throw IResultSetReader.wrapError(e, resultSet, getIndex());
    }
  }
}
