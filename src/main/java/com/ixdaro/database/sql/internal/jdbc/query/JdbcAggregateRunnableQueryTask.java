package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.util.impl.QfsConcurrency;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.context.Scope;

import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.logging.Logger;

/**
 * Task used to execute a single aggregate query.
 *
 */
public class JdbcAggregateRunnableQueryTask
		extends CancellableCountedCompleterWithChildren<Void> {
	/** logger */
	private static final Logger LOGGER =
			Logger.getLogger(JdbcAggregateRunnableQueryTask.class.getName());

	/** query to run */
	private final transient AggregateRunnableQuery runnableQuery;
	/** {@link JdbcRunnableQueryComputer} to use */
	private final transient JdbcRunnableQueryComputer queryComputer;
	/** {@link IJdbcConfiguration} to use */
	private final transient IJdbcConfiguration connectionProvider;
	/** {@link JdbcQueryExecutionTaskHandler} to use */
	private final transient JdbcQueryExecutionTaskHandler queryTaskHandler;
	/** {@link IPartitionedAggregateResultAcceptor} to use */
	private final transient IPartitionedAggregateResultAcceptor acceptor;
	/** {@link IJdbcParsingTaskFactory} to use */
	private final transient IJdbcParsingTaskFactory parsingTaskFactory;

	/** span for the current task */
	private transient Span span;
	/** connection to use */
	private transient IJdbcConnectionHolder connectionHolder;
	/** computed query */
	private transient ISqlComputedQuery<ExecutableQueryWithPositionalParameters> computedQuery;

	/**
	 * Constructor.
	 *
	 * @param parent the parent
	 * @param runnableQuery the query
	 * @param acceptor the acceptor
	 * @param queryComputer {@link JdbcRunnableQueryComputer} to use
	 * @param connectionProvider {@link IJdbcConfiguration} to use
	 * @param queryTaskHandler {@link JdbcQueryExecutionTaskHandler} to use
	 * @param parsingTaskFactory {@link IJdbcParsingTaskFactory} to use
	 */
	public JdbcAggregateRunnableQueryTask(
			final CountedCompleter<?> parent,
			final AggregateRunnableQuery runnableQuery,
			final IPartitionedAggregateResultAcceptor acceptor,
			final JdbcRunnableQueryComputer queryComputer,
			final IJdbcConfiguration connectionProvider,
			final JdbcQueryExecutionTaskHandler queryTaskHandler,
			final IJdbcParsingTaskFactory parsingTaskFactory) {
		super(parent);
		this.runnableQuery = runnableQuery;
		this.queryComputer = queryComputer;
		this.queryTaskHandler = queryTaskHandler;
		this.connectionProvider = connectionProvider;
		this.acceptor = acceptor;
		this.parsingTaskFactory = parsingTaskFactory;
	}

	@Override
	protected void computeSafely() {
		// The span is started before anything else so onExceptionalCompletion can record a failure
		// raised while computing the SQL.
		span = ObservabilityUtil
				.buildSpanNotStarted(
						parentSpan,
						"DirectQuery aggregated query")
				.setAttribute("dq-aggregate-query", runnableQuery.describe())
				.setAttribute("database", "JDBC")
				.startSpan();
		LOGGER.fine(() -> "Executing query : " + runnableQuery.describe());
		// Making the span current lets the preparation span and the later result-processing span
		// attach to it.
		try (final Scope scope = span.makeCurrent()) {
			// Kept in a field because the result parsing tasks need the computed query after this
			// method has returned.
			this.computedQuery = queryComputer.compute(runnableQuery);
			final JdbcQueryExecutionTask queryTask = prepareQuery();
			// Pending count is raised before submission so this task cannot complete before the
			// execution task calls back.
			addToPendingCount(1);
			queryTaskHandler.submit(queryTask);
		}
	}

	/**
	 * Prepare the query for execution.
	 *
	 * @return the {@link JdbcQueryExecutionTask}
	 */
	private JdbcQueryExecutionTask prepareQuery() {
		final SpanBuilder prepareQuerySpan =
				ObservabilityUtil.buildSpanNotStarted(span, "Jdbc query preparation");
		return ObservabilityUtil.supplyInSpan(prepareQuerySpan, this::doPrepareQuery);
	}

	/**
	 * Prepare the query for execution.
	 *
	 * @return the {@link JdbcQueryExecutionTask}
	 */
	private JdbcQueryExecutionTask doPrepareQuery() {
		final ExecutableQueryWithPositionalParameters executableQuery = this.computedQuery.getQuery();
		// Stored in a field so it can be closed on either regular or exceptional completion.
		this.connectionHolder = openConnectionHolder();
		return queryTaskHandler.build(
				this,
				connectionHolder,
				executableQuery,
				this::addResultProcessingChildren,
				acceptor::completeExceptionally);
	}

	/**
	 * Returns the connection which will be used to execute the query.
	 *
	 * @return The connection
	 */
	private IJdbcConnectionHolder openConnectionHolder() {
		// Heavy-load queries use a separate connection holder from the configuration.
		if (this.runnableQuery.isHeavyLoadQuery()) {
			return this.connectionProvider.getHeavyLoadConnectionHolder();
		}
		return this.connectionProvider.getConnectionHolder();
	}

	/**
	 * Add result processing children tasks.
	 */
	private void addResultProcessingChildren(final ResultSetHolder resultSetHolder) {
		// Span.current() here is whatever is current on the calling thread, before this task's
		// span is made current below.
		final Span resultProcessingSpan =
				ObservabilityUtil.buildSpanNotStarted(Span.current(), "Jdbc result Processing").startSpan();
		// Restores this task's span as current so parsing tasks are created under it, whichever
		// thread runs the callback.
		try (final Scope scope = this.span.makeCurrent()) {
			final List<ResultSetConversionTask> tasks = parsingTaskFactory.buildParsingTasks(
					this,
					acceptor,
					resultSetHolder,
					computedQuery,
					runnableQuery);
			// The processing span covers only building the tasks, not their execution.
			resultProcessingSpan.end();
			// Children are registered before forking so cancellation or failure of this task
			// reaches them.
			tasks.forEach(this::addChild);
			QfsConcurrency.smartForkAll(tasks);
		}
	}

	@Override
	protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
		super.onRegularCompletion(caller);
		// The acceptor is completed only after all children, including parsing tasks, have
		// finished.
		acceptor.complete();
		// Assumes the connection was opened; regular completion is only reached after
		// computeSafely has built the query.
		connectionHolder.close();
		span.end();
	}

	@Override
	public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
		// Span and connection may still be null if the failure happened before they were created.
		if (span != null) {
			span.recordException(ex).end();
		}
		// The acceptor is notified even if it already received the failure through the execution
		// task's error callback.
		acceptor.completeExceptionally(ex);
		if (null != connectionHolder) {
			connectionHolder.close();
		}
		return super.onExceptionalCompletion(ex, caller);
	}
}
