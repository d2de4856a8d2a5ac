/*
 * Builds a single-row record generator for each computed query, all sharing the reader factory
 * given at construction.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;
import com.selsaren.store.record.IRecordReader;

public class JdbcRecordReaderGeneratorFactory implements IJdbcResultGeneratorFactory<IRecordReader> {

  /**
   * Package-visible and set once in the constructor; every generator built here reuses it.
   */
  final IResultSetReaderFactory  readerFactory;

  @Override
  public AJdbcResultGenerator<IRecordReader> build(
      final ISqlComputedQuery<ExecutableQueryWithPositionalParameters> query) {
    return new JdbcRecordReaderGenerator(query, this.readerFactory);
  }

  public JdbcRecordReaderGeneratorFactory(final IResultSetReaderFactory readerFactory) {
    this.readerFactory = readerFactory;
  }
}
