/*
 * Runs one runnable query as a counted-completer task and delivers the resulting cursor to an
 * asynchronous acceptor. computeSafely starts a tracing span, turns the query into SQL with
 * positional parameters, obtains a connection holder and builds an execution task. It then raises
 * the pending count and submits that task to the handler. When the child completes,
 * onRegularCompletion passes its result set holder through a cursor generator to the acceptor. The
 * span, connection holder, computed query and execution task set during compute are read by the
 * completion callbacks, so those callbacks depend on compute having run first. On exceptional
 * completion, the span records the error and any obtained connection holder is closed.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.api.query.IAsyncResultAcceptor;
import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.runner.IRunnableQuery;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.database.sql.internal.jdbc.cursor.JdbcCursorGenerator;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.store.query.ICursor;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.context.Scope;

import java.util.concurrent.CountedCompleter;
import java.util.logging.Logger;

public class JdbcCursorAcceptorRunnableQueryTask<Q extends IRunnableQuery> extends CancellableCountedCompleter<Void>  {

  private static final Logger LOGGER = Logger.getLogger(JdbcCursorAcceptorRunnableQueryTask.class.getName());

  /**
   * ForkJoinTask is Serializable, so collaborators and per-run state are marked transient to keep
   * them out of serialized form.
   */
  private final transient Q runnableQuery;
  private final transient JdbcRunnableQueryComputer queryComputer;
  private final transient IJdbcConfiguration connectionProvider;
  private final transient JdbcQueryExecutionTaskHandler queryTaskHandler;
  private final transient IAsyncResultAcceptor<ICursor> acceptor;
  private final transient JdbcCursorGeneratorFactory cursorGeneratorFactory;

  /**
   * Started in computeSafely and ended in one of the completion callbacks. It is null until
   * compute runs.
   */
  private transient Span span;

  /**
   * Assigned only once doPrepareQuery obtains it. A failure before that point leaves it null, so
   * there is nothing to close.
   */
  private transient IJdbcConnectionHolder connectionHolder;
  private transient ISqlComputedQuery<ExecutableQueryWithPositionalParameters> computedQuery;
  private transient JdbcQueryExecutionTask queryTask;

  public JdbcCursorAcceptorRunnableQueryTask(CountedCompleter<?> parent,
      Q runnableQuery,
      IAsyncResultAcceptor<ICursor> acceptor,
      JdbcRunnableQueryComputer queryComputer,
      IJdbcConfiguration connectionProvider,
      JdbcQueryExecutionTaskHandler queryTaskHandler,
      JdbcCursorGeneratorFactory cursorGeneratorFactory) {
    super(parent);
    this.runnableQuery = runnableQuery;
    this.queryComputer = queryComputer;
    this.queryTaskHandler = queryTaskHandler;
    this.connectionProvider = connectionProvider;
    this.acceptor = acceptor;
    this.cursorGeneratorFactory = cursorGeneratorFactory;
  }

  @Override
  protected void computeSafely() {
    // The span is started before any other work so that failures during computation and
    // preparation can be recorded on it.
    this.span = ObservabilityUtil.buildSpanNotStarted("DirectQuery cursor query")
        .setAttribute("database", "JDBC")
        .setAttribute("dq-runnable-query", this.runnableQuery.describe())
        .startSpan();

    LOGGER.fine(() -> "Executing query : " + this.runnableQuery.describe());

    // 1) Query computation
    try(final Scope scope = this.span.makeCurrent()) {
      // Computation runs inside the span's scope, making the span current for any tracing done by
      // the computer.
      this.computedQuery = this.queryComputer.compute(this.runnableQuery);

      // 2) Query preparation (execution)
      this.queryTask = prepareQuery(this.computedQuery.getQuery());

      // The count is raised before submission so this completer cannot finish before the submitted
      // task reports back. Raising it after submit could let a fast child decrement first.
      this.addToPendingCount(1);
      this.queryTaskHandler.submit(this.queryTask);
    }
  }

  private JdbcQueryExecutionTask prepareQuery(final ExecutableQueryWithPositionalParameters executableQuery) {
    // The preparation span is an explicit child of this task's span.
    final SpanBuilder prepareQuerySpan = ObservabilityUtil.buildSpanNotStarted(this.span, "Jdbc query preparation");
    return ObservabilityUtil.supplyInSpan(prepareQuerySpan, () -> doPrepareQuery(executableQuery));
  }

  private JdbcQueryExecutionTask doPrepareQuery(final ExecutableQueryWithPositionalParameters executableQuery) {
    // creates a jdbc connection from the connection provider
    this.span.setAttribute("sql-query", executableQuery.getSql());
    // Parameters are recorded through their toString form.
    this.span.setAttribute("sql-query-params", executableQuery.getParameters().toString());
    this.connectionHolder = this.connectionProvider.getConnectionHolder();
    // The handler receives this task as parent so its completion propagates here. It also receives
    // acceptor::completeExceptionally, so failures reach the acceptor.
    return this.queryTaskHandler.build(this, this.connectionHolder, executableQuery, null, this.acceptor::completeExceptionally);
  }

  /**
   * Reached when the pending count drops back to zero. queryTask and computedQuery were set in
   * computeSafely.
   */
  @Override
  protected void onRegularCompletion(final CountedCompleter<?> caller) {
    // 3) Result processing
    final ResultSetHolder resultSet = this.queryTask.getRawResult();
    try(final Scope scope = this.span.makeCurrent()) {
      processResult(resultSet);
    }
    // The span ends only after the cursor has been handed over.
    this.span.end();
  }

  /**
   * A generator is built per call from the computed query. The callback calls onResult before
   * complete, so the acceptor holds the cursor before it is marked complete.
   */
  private void processResult(final ResultSetHolder resultSet) {
    final JdbcCursorGenerator cursorGenerator = this.cursorGeneratorFactory.build(this.computedQuery);

    // Give the cursor to whoever is accepting
    cursorGenerator.generate(resultSet, c -> {
      this.acceptor.onResult(c);
      this.acceptor.complete();
    });
  }

  @Override
  public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
    // Close the connection holder so the connection does not leak
    if (this.span != null) this.span.recordException(ex).end();
    if (null != this.connectionHolder) {
      this.connectionHolder.close();
    }
    return super.onExceptionalCompletion(ex, caller);
  }
}
