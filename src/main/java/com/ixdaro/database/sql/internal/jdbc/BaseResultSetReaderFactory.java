package com.ixdaro.database.sql.internal.jdbc;

import com.ixdaro.database.sql.internal.jdbc.reader.ASingleResultSetReader;

import java.util.function.IntFunction;

/**
 * Assigns relevant reader provided the column's position (index).
 */
public interface BaseResultSetReaderFactory extends IntFunction<ASingleResultSetReader> {

  /**
   * Returns the reader for the column at the given position; each position may get a different
   * reader.
   */
  @Override
  ASingleResultSetReader apply(int value);
}
