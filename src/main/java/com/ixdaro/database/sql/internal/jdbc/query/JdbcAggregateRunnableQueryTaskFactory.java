package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;

import java.util.concurrent.CountedCompleter;

/**
 * Factory building {@link JdbcAggregateRunnableQueryTask}.
 *
 */
public class JdbcAggregateRunnableQueryTaskFactory {
	/** {@link IPartitionedAggregateResultAcceptor} to use */
	private final IPartitionedAggregateResultAcceptor acceptor;
	/** {@link JdbcRunnableQueryComputer} to use */
	private final JdbcRunnableQueryComputer queryComputer;
	/** {@link IJdbcConfiguration} to use */
	private final IJdbcConfiguration connectionProvider;
	/** {@link JdbcQueryExecutionTaskHandler} to use */
	private final JdbcQueryExecutionTaskHandler queryTaskHandler;
	/** {@link IJdbcParsingTaskFactory} to use */
	private final IJdbcParsingTaskFactory parsingTaskFactory;

	/**
	 * Create a {@link JdbcAggregateRunnableQueryTask} for the {@code query}.
	 *
	 * @param parent the parent
	 * @param query the query
	 * @return the newly created task
	 */
	public JdbcAggregateRunnableQueryTask build(
			final CountedCompleter<?> parent,
			final AggregateRunnableQuery query) {
		// Each built task shares this factory's acceptor, computer, connection provider, handler
		// and parsing factory; only the parent and query differ.
		return new JdbcAggregateRunnableQueryTask(
				parent,
				query,
				this.acceptor,
				this.queryComputer,
				this.connectionProvider,
				this.queryTaskHandler,
				this.parsingTaskFactory);
	}

	/**
	 * Constructor.
	 *
	 * @param acceptor the acceptor
	 * @param queryComputer {@link JdbcRunnableQueryComputer} to use
	 * @param connectionProvider {@link IJdbcConfiguration} to use
	 * @param queryTaskHandler {@link JdbcQueryExecutionTaskHandler} to use
	 * @param parsingTaskFactory {@link IJdbcParsingTaskFactory} to use
	 */
	public JdbcAggregateRunnableQueryTaskFactory(
			final IPartitionedAggregateResultAcceptor acceptor,
			final JdbcRunnableQueryComputer queryComputer,
			final IJdbcConfiguration connectionProvider,
			final JdbcQueryExecutionTaskHandler queryTaskHandler,
			final IJdbcParsingTaskFactory parsingTaskFactory) {
		// The factory holds no state beyond these references, so one instance can build tasks for
		// several queries.
		this.acceptor = acceptor;
		this.queryComputer = queryComputer;
		this.connectionProvider = connectionProvider;
		this.queryTaskHandler = queryTaskHandler;
		this.parsingTaskFactory = parsingTaskFactory;
	}
}
