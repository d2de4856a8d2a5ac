package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.QueryExceptionUtil;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.sql.internal.query.IExecutableQuery;
import com.ixdaro.database.sql.internal.query.model.SqlQueryUtil;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;

import io.opentelemetry.api.trace.Span;

import java.sql.ResultSet;
import java.util.concurrent.CountedCompleter;
import java.util.function.Supplier;

/**
 * Task in charge of downloading a chunk of data to process in a partition. The result of this task
 * is then added to the currently active {@link IPartitionedAggregateResultAcceptor}.
 */
public class ResultSetConversionTask extends CancellableCountedCompleter<Void> {

  private static final long serialVersionUID = 20210420L;

  private final transient IExecutableQuery query;
  private final transient IPartitionedAggregateResultAcceptor acceptor;
  private final transient Supplier<ResultSet> resultSetSupplier;
  private final transient ResultSetToAggregateQueryResultConverter resultSetConverter;

  private transient Span span;

  /**
   * Constructor.
   *
   * @param completer The parent task reference.
   * @param query The query to be processed.
   * @param acceptor The result acceptor for all tasks.
   * @param resultSetSupplier Provides the result set spanning the chunk of data.
   * @param resultSetConverter Converts the rows contained in the result set into a result.
   */
  public ResultSetConversionTask(
      final CountedCompleter<?> completer,
      final IExecutableQuery query,
      final IPartitionedAggregateResultAcceptor acceptor,
      final Supplier<ResultSet> resultSetSupplier,
      final ResultSetToAggregateQueryResultConverter resultSetConverter) {
    super(completer);
    this.query = query;
    this.acceptor = acceptor;
    this.resultSetSupplier = resultSetSupplier;
    this.resultSetConverter = resultSetConverter;
  }

  /**
   * The span is started here rather than in the constructor so it measures the actual reading on
   * the executing thread.
   */
  @Override
  public void computeSafely() {

    this.span =
        ObservabilityUtil.buildSpanNotStarted(this.parentSpan, "Jdbc result set reading").startSpan();

    try {
      // Each result set is converted in full, then every partition's results are passed to the
      // shared acceptor.
      SqlQueryUtil.consumeResultSet(
          this.resultSetSupplier.get(),
          resultSet -> {
            this.resultSetConverter.appendResultSet(resultSet);
            this.resultSetConverter
                .getResultsByPartition()
                .forEach(this.acceptor::onResult);
          });
    } catch (final Exception e) {
      // Any failure is wrapped with the query so the error identifies which query's result
      // processing failed.
      throw QueryExceptionUtil.wrapResultProcessingException(this.query, e);
    }
  }

  @Override
  protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
    // The span is null if the task completed without computeSafely having started it.
    if (this.span != null) {
      this.span.end();
    }
    super.onRegularCompletion(caller);
  }

  @Override
  public boolean onExceptionalCompletion(
      final Throwable ex, final CountedCompleter<?> caller) {
    // The exception is recorded before ending the span, since an ended span accepts no further
    // events.
    if (this.span != null) {
      this.span.recordException(ex).end();
    }

    return super.onExceptionalCompletion(ex, caller);
  }
}
