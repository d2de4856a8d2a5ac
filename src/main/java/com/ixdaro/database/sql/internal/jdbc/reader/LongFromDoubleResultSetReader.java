/*
 * Reads one column with getDouble and turns it into a long through ReaderUtils.longFromDouble.
 * Both read and readLong give that converted long, while readDouble still exposes the raw double.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.commons.internal.query.reader.ReaderUtils;
import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;

public class LongFromDoubleResultSetReader extends ASingleResultSetReader {

  /**
   * Constructor.
   *
   * @param index
   */
  public LongFromDoubleResultSetReader(int index) {
    super(index);
  }

  @Override
  public long readLong(final ResultSet resultSet) {
    // readLong goes through readDouble, so both share the same column access and error wrapping.
    final double d = readDouble(resultSet);
    return ReaderUtils.longFromDouble(d);
  }

  @Override
  public double readDouble(ResultSet resultSet) {
    try {
      // getDouble returns 0.0 for SQL NULL, and that 0.0 is what readLong then converts.
      return resultSet.getDouble(getIndex());
    } catch (SQLException e) {
      throw IResultSetReader.wrapError(e, resultSet, getIndex());
    }
  }

  @Override
  public Object read(ResultSet resultSet) {
    return readLong(resultSet);
  }
}
