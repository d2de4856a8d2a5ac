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
      // getTime builds the value in the default time zone, so its fields are read back in that zone
      // and only the sub-second milliseconds are taken from the epoch value.
      return jdbcTime == null
          ? null
          : jdbcTime.toLocalTime().withNano(
              (int) TimeUnit.MILLISECONDS.toNanos(Math.floorMod(jdbcTime.getTime(), 1000L)));
    } catch (final SQLException e) {
      throw IResultSetReader.wrapError(e, resultSet, getIndex());
    }
  }
}
