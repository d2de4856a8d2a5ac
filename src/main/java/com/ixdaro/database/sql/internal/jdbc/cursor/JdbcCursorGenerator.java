package com.ixdaro.database.sql.internal.jdbc.cursor;

import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.commons.internal.query.PlainToDictionarizedCursorAdapter;
import com.ixdaro.database.commons.internal.query.QueryExceptionUtil;
import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.query.AJdbcResultGenerator;
import com.ixdaro.database.sql.internal.jdbc.query.IResultSetReaderFactory;
import com.ixdaro.database.sql.internal.jdbc.query.ResultSetHolder;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.IDictionaryProvider;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;

import java.util.List;
import java.util.function.Consumer;

/**
 * Executes a {@link ExecutableQueryWithPositionalParameters} using JDBC and returns the result as a {@link ICursor}
 * of data.
 *
 */
public class JdbcCursorGenerator extends AJdbcResultGenerator<ICursor> {

  /**
   * When true, generated cursors wrap plain values with a dictionary provider built from the
   * result model.
   */
  final boolean dictionarizedValue;

  /**
   * Create the JDBC cursor generator.
   *
   * @param computedQuery The computed SQL query to provide the ResultSet for.
   * @param readerFactory Factory class to generate the {@link IResultSetReader}.
   * @param dictionarizedValue Whether to dictionarize the given ResultSet.
   */
  public JdbcCursorGenerator(
      final ISqlComputedQuery<ExecutableQueryWithPositionalParameters> computedQuery,
      final IResultSetReaderFactory readerFactory,
      final boolean dictionarizedValue) {
    super(computedQuery, readerFactory);
    this.dictionarizedValue = dictionarizedValue;
  }

  /**
   * Generates the cursor and calls the given callback.
   *
   * @param resultSetHolder The ResultSet holder to provide the result as a cursor to the callback.
   * @param cursorConsumer The callback.
   */
  public void generate(final ResultSetHolder resultSetHolder, final Consumer<ICursor> cursorConsumer) {

    // The span is built but not started here, so that runInSpan can start it as a child of the
    // current span and end it after processing.
    final SpanBuilder resultProcessingSpan = ObservabilityUtil
        .buildSpanNotStarted(
            Span.current(),
            "Jdbc result Processing");
    ObservabilityUtil.runInSpan(
        resultProcessingSpan,
        () -> doGenerate(resultSetHolder, cursorConsumer));
  }

  private void doGenerate(final ResultSetHolder resultSetHolder, final Consumer<ICursor> cursorConsumer) {
    // The cursor, and through it the result set holder, is always closed after the consumer
    // returns, so the consumer must not keep the cursor.
    try (final ICursor cursor = innerGenerate(resultSetHolder)) {
      cursorConsumer.accept(cursor);
    } catch (final Exception e) {
      // Failures from reading or from the consumer are wrapped together with the query so that the
      // SQL is reported in the error.
      throw QueryExceptionUtil.wrapResultProcessingException(this.computedQuery.getQuery(), e);
    }
  }

  @Override
  protected ICursor innerGenerate(final ResultSetHolder resultSetHolder) {
    final SqlResultModel resultModel = this.computedQuery.getResultModel();
    final IRecordFormat plainRecordFormat = resolvePlainRecordFormat();
    // Readers are resolved against the live result set metadata, so the result set must be open at
    // this point.
    final List<IResultSetReader> readers = resolveReaders(resultSetHolder.getResultSet(), resultModel);

    final ICursor plainCursor = new ResultSetCursor(resultSetHolder, plainRecordFormat, readers);

    if (this.dictionarizedValue) {
      final IDictionaryProvider dictionaryProvider = DatabaseQueryUtil.buildDictionaryProvider(resultModel);
      // The adapter wraps the plain cursor, so closing the adapter is expected to release the
      // underlying result set as well.
      return new PlainToDictionarizedCursorAdapter(plainCursor, dictionaryProvider);
    } else {
      return plainCursor;
    }
  }
}
