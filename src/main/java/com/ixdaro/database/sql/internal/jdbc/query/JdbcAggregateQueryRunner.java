package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.ConnectorExecutorProvider;
import com.ixdaro.database.commons.internal.query.AHasAggregatedRunnableQuery;
import com.ixdaro.database.commons.internal.query.AWithTimeoutHasAggregatedRunnableQuery;
import com.ixdaro.database.commons.internal.query.AggregateQueryResultMetadata;
import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.commons.internal.query.QueryUtil;
import com.ixdaro.database.commons.internal.query.resolution.IDictionaryResolver;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.commons.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.UncompletingPartitionedAggregateAcceptor;
import com.ixdaro.database.sql.internal.jdbc.JdbcDataVersion;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.query.multi.JdbcMultiStepAggregateQueryTask;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.multi.MultiStepQueryUtil;
import com.ixdaro.database.sql.internal.query.resolution.DictionaryResolverUtil;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.selsaren.concurrent.ICompletionSync;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountedCompleter;

/**
 * Implementation of {@link IAggregateQueryBuilder.IAggregateQueryRunner} for JDBC.
 *
 */
public class JdbcAggregateQueryRunner extends AHasAggregatedRunnableQuery
		implements IAggregateQueryBuilder.IAggregateQueryRunner {
	/**
	 * The current data version against which the query should work.
	 */
	private final JdbcDataVersion version;

	/** JDBC flavor corresponding to the current data version */
	private final IJdbcFlavor jdbcFlavor;

	/**
	 * Constructor
	 * @param query             The aggregate query to run
	 * @param operands          The query operands
	 * @param version           The {@link JdbcDataVersion}
	 */
	public JdbcAggregateQueryRunner(
			final AggregateQuery query,
			final Map<String, Object> operands,
			final JdbcDataVersion version) {
		// The flavor is read once here, so every computer, preparator and parser built later by
		// this runner uses the same SQL flavor.
		super(query, operands);
		this.version = version;
		this.jdbcFlavor = version.getConfiguration().getSqlFlavor();
		// Fails at construction rather than at run time when a queried field has no dictionary in
		// the version's entity resolver.
		checkAllFieldsHaveDictionary(query, this.version.getEntityResolver());
	}

	/**
	 * Returns the SQL that will be used to compute the aggregate query.
	 * @param timeout Timeout for the query
	 */
	public ComputedQueryWithPositionalParameters extractSqlForTest(@Nullable final Duration timeout) {
		// A null timeout is passed through as is, so the SQL produced here matches what a query
		// with no timeout would send.
		final UnifiedApiQuery apiQuery = UnifiedApiQuery.from(query, operands, timeout);
		return getQueryComputer(apiQuery).compute();
	}

	/**
	 * Returns the configuration providing the connections used to execute the query.
	 * @return The connection provider
	 */
	private IJdbcConfiguration getConnectionProvider() {
		return version.getConfiguration();
	}

	/**
	 * @return the query computer
	 */
	private JdbcQueryComputer getQueryComputer(final UnifiedApiQuery rqi) {
		return JdbcQueryComputer.createComputer(jdbcFlavor, version, rqi);
	}

	/** @return the statement preparator */
	private JdbcStatementPreparator getStatementPreparator() {
		return new JdbcStatementPreparator(
				jdbcFlavor,
				version.getConfiguration().getSettings().externalDatabaseQueryTimeout());
	}

	/**
	 * The task builder factory.
	 *
	 * @return the task builder factory
	 */
	public IJdbcParsingTaskFactory buildParsingTaskFactory() {
		// Parsing parallelism follows the fork-join pool of the executor provider, so overriding
		// getExecutorProvider also changes how many parsing tasks can run at once.
		return this.jdbcFlavor.parsingTaskFactory(
				getResultReaderFactory(),
				getExecutorProvider().getForkJoinPool().getParallelism());
	}

	/**
	 * Returns {@link ConnectorExecutorProvider} to use.
	 * @return the {@link ConnectorExecutorProvider}
	 */
	protected ConnectorExecutorProvider getExecutorProvider() {
		// Subclasses may override this to run tasks on another provider; every submission in this
		// class goes through it.
		return ConnectorExecutorProvider.INSTANCE;
	}

	/**
	 * @return the JDBC implementation for {@link IResultSetReaderFactory}
	 */
	private IResultSetReaderFactory getResultReaderFactory() {
		return new GenericResultSetReaderFactory(this.jdbcFlavor);
	}

	@Override
	public IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor withAcceptor(
			final IPartitionedAggregateResultAcceptor resultAcceptor) {
		// No timeout is applied on this path; a timeout is only set through withTimeout.
		return withAcceptor(resultAcceptor, null);
	}

	/**
	 * Returns a {@link IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor} that
	 * will run the query with the given acceptor and with a given timeout.
	 *
	 * @param resultAcceptor The result acceptor
	 * @param timeout the timeout that will be applied to that query.
	 * @return The built runnable query
	 */
	protected IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor withAcceptor(
			final IPartitionedAggregateResultAcceptor resultAcceptor,
			final @Nullable Duration timeout) {
		// The acceptor is wrapped before the branch so both the single and multi-step paths
		// deliver results to the same wrapped acceptor.
		return needMultipleQueries() ?
				multiStepQueryWithAcceptor(
						wrapAcceptorIfNecessary(resultAcceptor),
						timeout) :
				singleQueryWithAcceptor(
						wrapAcceptorIfNecessary(resultAcceptor),
						timeout);
	}

	@Override
	public IAggregateQueryBuilder.IAggregateQueryRunnerWithTimeout withTimeout(final Duration timeout) {
		// The returned object calls back into this runner's withAcceptor with the stored timeout,
		// so the query, operands and version stay shared.
		return new JdbcAggregateRunnableQueryWithTimeout(this, timeout);
	}

	@Override
	protected AggregateQueryResultMetadata getResultMetadata() {
		return buildMetadata(query, version);
	}

	/**
	 * @return whether several queries need to be run to fulfill the original query
	 */
	protected boolean needMultipleQueries() {
		return MultiStepQueryUtil.needMultipleQueries(
				version,
				query);
	}

	/**
	 * @return a {@link IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor}
	 * that will run the corresponding operation with a single query.
	 */
	private IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor singleQueryWithAcceptor(
			final IPartitionedAggregateResultAcceptor acceptor,
			final @Nullable Duration timeout) {
		return new IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor() {
			@Override
			public ICompletionSync run() {
				// Blocks the calling thread until the task built for the given parent completes,
				// and returns the sync for that run.
				return DatabaseQueryUtil.runQueryInThreadAndBlock(
						parent -> buildJdbcAggregateQueryTask(
								parent,
								acceptor,
								timeout),
						getExecutorProvider()::submitTask);
			}

			@Override
			public void runAsync(final CountedCompleter<?> parent) {
				final JdbcAggregateRunnableQueryTask queryTask =
						buildJdbcAggregateQueryTask(
								parent,
								acceptor,
								timeout);
				// The pending count must be raised before submitting; otherwise the parent could
				// complete before this child task has run.
				parent.addToPendingCount(1);
				getExecutorProvider().submitTask(queryTask);
			}
		};
	}

	/**
	 * Build a {@link JdbcAggregateRunnableQueryTask} to run the query with the given parameter.
	 * @param parent     The parent completer
	 * @param acceptor   The acceptor
	 * @param timeout    The query timeout
	 * @return the built task
	 */
	public JdbcAggregateRunnableQueryTask buildJdbcAggregateQueryTask(
			final CountedCompleter<?> parent,
			final IPartitionedAggregateResultAcceptor acceptor,
			final @Nullable Duration timeout) {
		// A new runnable query and computer are built for each task, so a runner can be run
		// several times without sharing computed state.
		final AggregateRunnableQuery runnableQuery = buildRunnableQuery(timeout);
		final JdbcRunnableQueryComputer queryComputer = buildRunnableQueryComputer();
		return buildJdbcAggregateQueryTaskFactory(queryComputer, acceptor).build(parent, runnableQuery);
	}

	/**
	 * {@link AWithTimeoutHasAggregatedRunnableQuery} for {@link JdbcAggregateQueryRunner}.
	 */
	protected class JdbcAggregateRunnableQueryWithTimeout
			extends AWithTimeoutHasAggregatedRunnableQuery<JdbcAggregateQueryRunner> {
		/**
		 * Constructor.
		 *
		 * @param underlying The underlying query builder
		 * @param timeout    The timeout for the query
		 */
		protected JdbcAggregateRunnableQueryWithTimeout(
				final JdbcAggregateQueryRunner underlying,
				final @Nullable Duration timeout) {
			super(underlying, timeout);
		}

		@Override
		public IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor withAcceptor(
				final IPartitionedAggregateResultAcceptor resultAcceptor) {
			// Uses the enclosing runner rather than the underlying field, passing the timeout held
			// by this wrapper.
			return JdbcAggregateQueryRunner.this.withAcceptor(resultAcceptor, timeout);
		}
	}

	/**
	 * @param acceptor the result acceptor
	 * @return a {@link IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor}
	 * that will run the original query using several queries.
	 */
	private IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor multiStepQueryWithAcceptor(
			final IPartitionedAggregateResultAcceptor acceptor,
			final @Nullable Duration timeout) {
		return new IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor() {

			@Override
			public ICompletionSync run() {
				return DatabaseQueryUtil.runQueryInThreadAndBlock(
						parent -> buildJdbcMultiStepAggregateQueryTask(
								parent,
								acceptor,
								timeout),
						getExecutorProvider()::submitTask);
			}

			@Override
			public void runAsync(final CountedCompleter<?> parent) {
				final JdbcMultiStepAggregateQueryTask task = buildJdbcMultiStepAggregateQueryTask(
						parent,
						acceptor,
						timeout);
				// As for the single query, the parent's pending count is raised before submission
				// so it waits for this task.
				parent.addToPendingCount(1);
				getExecutorProvider().submitTask(task);
			}
		};
	}

	/**
	 * Builds a {@link JdbcMultiStepAggregateQueryTask} to run the query with the given parameters.
	 *
	 * @param completer The parent task
	 * @param acceptor  The acceptor
	 * @param timeout   The query timeout
	 * @return the built task
	 */
	private JdbcMultiStepAggregateQueryTask buildJdbcMultiStepAggregateQueryTask(
			final CountedCompleter<?> completer,
			final IPartitionedAggregateResultAcceptor acceptor,
			final Duration timeout) {
		final AggregateRunnableQuery runnableQuery = buildRunnableQuery(timeout);
		final JdbcRunnableQueryComputer queryComputer = buildRunnableQueryComputer();
		return new JdbcMultiStepAggregateQueryTask(
				completer,
				this.version,
				runnableQuery,
				acceptor,
				queryComputer,
				getConnectionProvider(),
				buildJdbcQueryTaskHandler(),
				getResultReaderFactory(),
				buildJdbcAggregateQueryTaskFactory(queryComputer, new UncompletingPartitionedAggregateAcceptor(acceptor)));
	}

	/**
	 * @return the runnable query to use, built from the query and a given timeout.
	 */
	private AggregateRunnableQuery buildRunnableQuery(final Duration timeout) {
		// Queries tagged as feeding are flagged here, which the connection choice later relies on
		// through isHeavyLoadQuery.
		return new AggregateRunnableQuery(
				query,
				operands,
				timeout,
				this.sizeTracker,
				QueryUtil.isFeeding(query.getQueryTags()));
	}

	/**
	 * @return the {@link JdbcQueryExecutionTaskHandler} to use.
	 */
	private JdbcQueryExecutionTaskHandler buildJdbcQueryTaskHandler() {
		return new JdbcQueryExecutionTaskHandler(buildJdbcQueryExecutorFactory(), getExecutorProvider());
	}

	/**
	 * @return the {@link JdbcQueryWorkerFactory} to use.
	 */
	private JdbcQueryWorkerFactory buildJdbcQueryExecutorFactory() {
		return new JdbcQueryWorkerFactory(getStatementPreparator(), getExecutorProvider());
	}

	/**
	 * @return the runnable query computer.
	 */
	private JdbcRunnableQueryComputer buildRunnableQueryComputer() {
		// The computer is deferred through a method reference, so SQL is only computed when the
		// task runs, with that task's unified query.
		return new JdbcRunnableQueryComputer(this::getQueryComputer);
	}

	/**
	 * @return a {@link JdbcAggregateRunnableQueryTaskFactory} that uses the given computer and acceptor.
	 */
	private JdbcAggregateRunnableQueryTaskFactory buildJdbcAggregateQueryTaskFactory(
			final JdbcRunnableQueryComputer computer,
			final IPartitionedAggregateResultAcceptor acceptor) {
		return new JdbcAggregateRunnableQueryTaskFactory(
				acceptor,
				computer,
				getConnectionProvider(),
				buildJdbcQueryTaskHandler(),
				buildParsingTaskFactory());
	}

	/**
	 * Create a {@link AggregateQueryResultMetadata} product to describe a result of a given {@link ASqlDataVersion}
	 * and {@link AggregateQuery}.
	 * <p>
	 * It will contain the information about the column of the result of the query, displayed in the same order as the
	 * query. The user can fetch the information about the column associated with the aggregated fields and
	 * retrieve the accessor used to access the data.
	 *
	 * @param query The query to describe
	 * @param version The version against which the query must work.
	 * @return The {@link AggregateQueryResultMetadata}
	 */
	private static AggregateQueryResultMetadata buildMetadata(
			final AggregateQuery query,
			final ASqlDataVersion version) {
		// Aggregations come first, then resolved dictionaries, then the group-by coordinates
		// resolved against the base table, in query order.
		return new AggregateQueryResultMetadata(
				query.getAggregations(),
				IDictionaryResolver.resolveDictionaries(
						query,
						DictionaryResolverUtil.fromVersion(version)),
				IDictionaryResolver.resolveCoordinates(
						version.getEntityResolver(),
						query.getBaseTable(),
						query.getGroupByFields()));
	}

}
