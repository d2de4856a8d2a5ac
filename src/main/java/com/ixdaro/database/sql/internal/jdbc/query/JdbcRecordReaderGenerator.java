/*
 * Turns a query's ResultSet into a single record. It reads only the first row, using per-column
 * readers resolved from the query's result model, and returns null when there are no rows.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.jdbc.ResultSetArrayReader;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecord;

import java.sql.SQLException;

public class JdbcRecordReaderGenerator
    extends AJdbcResultGenerator<IRecordReader> {

  public JdbcRecordReaderGenerator(
      final ISqlComputedQuery<ExecutableQueryWithPositionalParameters> computedQuery,
      final IResultSetReaderFactory readerFactory) {
    super(computedQuery, readerFactory);
  }

  @Override
  protected IRecordReader innerGenerate(final ResultSetHolder resultSetHolder) {
    // Readers are resolved before the cursor moves, from the result set and the computed query's
    // result model.
    final ResultSetArrayReader reader = new ResultSetArrayReader(
        resultSetHolder.getResultSet(),
        resolveReaders(
            resultSetHolder.getResultSet(),
            computedQuery.getResultModel()
        ));

    final IRecordFormat plainRecordFormat = resolvePlainRecordFormat();
    final IWritableRecord resultRecord = plainRecordFormat.newRecord();

    try {
      if (!resultSetHolder.getResultSet().next()) {
        return null;
      }

      // Field i of the plain record format is filled from reader column i; any further rows are
      // ignored.
      for(int i = 0; i < plainRecordFormat.getFieldCount(); i++) {
        resultRecord.write(i, reader.read(i));
      }

      return resultRecord;
    } catch (SQLException e) {
      throw new IxdaRoRuntimeException("Failed to read result from ResultSet", e);
    } finally {
      // The holder is closed on every exit path: after a row was read, when none existed, or when
      // reading failed.
      resultSetHolder.closeIfNotClosed();
    }
  }
}
