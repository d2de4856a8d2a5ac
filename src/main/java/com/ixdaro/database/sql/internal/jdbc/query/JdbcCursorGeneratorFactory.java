/*
 * Builds one cursor generator per computed SQL query. Every generator it builds shares the reader
 * factory and dictionarized-value flag fixed at construction, so all cursors from one factory
 * decode columns the same way.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.jdbc.cursor.JdbcCursorGenerator;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;
import com.selsaren.store.query.ICursor;

public class JdbcCursorGeneratorFactory implements IJdbcResultGeneratorFactory<ICursor> {

  final IResultSetReaderFactory readerFactory;
  final boolean dictionarizedValue;

  @Override
  public JdbcCursorGenerator build(final ISqlComputedQuery<ExecutableQueryWithPositionalParameters> query) {
    return new JdbcCursorGenerator(query, this.readerFactory, this.dictionarizedValue);
  }
  
  public JdbcCursorGeneratorFactory(final IResultSetReaderFactory readerFactory, boolean dictionarizedValue) {
    this.readerFactory = readerFactory;
    this.dictionarizedValue = dictionarizedValue;
  }
}
