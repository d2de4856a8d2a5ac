package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.query.ResultAcceptorWithoutPartitioningWrapper;
import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.commons.internal.query.runner.ListRunnableQuery;
import com.ixdaro.database.sql.internal.jdbc.JdbcDataVersion;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.store.query.ICursor;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeoutException;

/**
 * Runs an {@link ListQuery} resolves all dependencies, then executes the root runnable query.
 *
 */
public class JdbcListQueryRunner
    implements IListQueryBuilder.IListQueryRunner, IJdbcQueryRunner<ICursor> {

  /** The query to run. */
  private final ListQuery query;

  /** The variables available for the query. */
  private final Map<String, Object> parameters;

  /** The {@link JdbcDataVersion} on which to run the query. */
  private final JdbcDataVersion version;

  /** The SQL flavor. */
  private final IJdbcFlavor jdbcFlavor;

  /** Flag for dictionarized values. */
  private boolean dictionarizedValues = false;
  /** The timeout for the query, or null if no timeout should be set. */
  private @Nullable Duration timeout;

  /**
   * Constructor.
   *
   * @param query The query to run
   * @param parameters The map of parameters to fill the query parameters
   * @param version The version of the database
   */
  public JdbcListQueryRunner(
      ListQuery query,
      Map<String, Object> parameters,
      JdbcDataVersion version) {
    this.query = query;
    this.parameters = parameters;
    this.version = version;
    // The flavor is fixed at construction, as in the other runners.
    this.jdbcFlavor = version.getConfiguration().getSqlFlavor();
  }

  @Override
  public SqlDatabaseEntityResolver getEntityResolver() {
    return version.getEntityResolver();
  }

  @Override
  public JdbcQueryComputer getQueryComputer(UnifiedApiQuery apiQuery) {
    return JdbcQueryComputer.createComputer(this.jdbcFlavor, this.version, apiQuery);
  }

  @Override
  public JdbcStatementPreparator getStatementPreparator() {
    return new JdbcStatementPreparator(
        jdbcFlavor,
        version.getConfiguration().getSettings().externalDatabaseQueryTimeout()
    );
  }

  @Override
  public IJdbcConfiguration getConnectionProvider() {
    return this.version.getConfiguration();
  }

  @Override
  public IResultSetReaderFactory getResultReaderFactory() {
    return new GenericResultSetReaderFactory(jdbcFlavor);
  }

  @Override
  public IListQueryBuilder.IListQueryRunner withDictionarizedValues() {
    // Mutates this runner, so the flag applies to every query built afterwards, including through
    // the acceptor and timeout wrappers.
    this.dictionarizedValues = true;
    return this;
  }

  @Override
  public IListQueryBuilder.IListQueryBuilderWithAcceptor withAcceptor(IPartitionedResultAcceptor acceptor) {
    return new IListQueryBuilder.IListQueryBuilderWithAcceptor() {
      @Override
      public IListQueryBuilder.IListQueryBuilderWithAcceptor withDictionarizedValues() {
        // Returns the wrapper rather than the outer runner so the fluent chain keeps the acceptor
        // type.
        JdbcListQueryRunner.this.withDictionarizedValues();
        return this;
      }

      @Override
      public ICompletionSync run() {
        return DatabaseQueryUtil.runQueryInThreadAndBlock(
            this::createQueryTask,
            JdbcListQueryRunner.this.getExecutorProvider()::submitTask
        );
      }

      @Override
      public void runAsync(CountedCompleter<?> completer) {
        JdbcCursorAcceptorRunnableQueryTask<ListRunnableQuery> queryTask = this.createQueryTask(completer);
        // The pending count is raised before submission so the completer cannot complete before
        // this task reports back.
        completer.addToPendingCount(1);
        JdbcListQueryRunner.this.getExecutorProvider().submitTask(queryTask);
      }

      public JdbcCursorAcceptorRunnableQueryTask<ListRunnableQuery> createQueryTask(
          CountedCompleter<?> completer
      ) {
        return JdbcListQueryRunner.this.createQueryTask(completer, acceptor);
      }
    };
  }

  /**
   * Creates a task to asynchronously execute the query.
   *
   * @param completer
   *     The completer that will be notified when the task is done.
   * @param acceptor
   *     The object that will receive the result.
   */
  public JdbcCursorAcceptorRunnableQueryTask<ListRunnableQuery> createQueryTask(
      CountedCompleter<?> completer,
      IPartitionedResultAcceptor acceptor
  ) {
    // Unlike the distinct runner, no validation runs before the query is built.
    ListRunnableQuery runnableQuery = this.buildRunnableQuery();
    return new JdbcCursorAcceptorRunnableQueryTask<>(
        completer,
        runnableQuery,
        new ResultAcceptorWithoutPartitioningWrapper<>(acceptor),
        this.buildQueryComputer(),
        this.getConnectionProvider(),
        this.buildQueryTaskHandler(),
        this.buildResultGeneratorFactory()
    );
  }

  @Override
  public IListQueryBuilder.IListQueryRunnerWithTimeout withTimeout(Duration timeout) {
    this.timeout = timeout;
    return new JdbcListRunnableQueryWithTimeout();
  }

  @Override
  public ICursor runCurrentThread() {
    return this.run();
  }

  /**
   * Runs the query.
   *
   * @return the cursor resulting from the execution of the query
   */
  public ICursor run() {
    ListRunnableQuery runnableQuery = this.buildRunnableQuery();
    JdbcRunnableQueryExecutor<ListRunnableQuery, ICursor> queryExecutor =
        this.buildQueryExecutor(runnableQuery);
    return queryExecutor.execute();
  }

  /**
   * Builds a ListRunnableQuery.
   *
   * @return the ListRunnableQuery.
   */
  private ListRunnableQuery buildRunnableQuery() {
    // The dictionarized flag and timeout are read when the query is built, so builder calls must
    // come before run or task creation.
    return new ListRunnableQuery(this.query, this.parameters, this.dictionarizedValues, this.timeout);
  }

  @Override
  public JdbcCursorGeneratorFactory buildResultGeneratorFactory() {
    // Uses the same flag as the runnable query so the cursor and the query agree on
    // dictionarization.
    return new JdbcCursorGeneratorFactory(this.getResultReaderFactory(), this.dictionarizedValues);
  }

  /**
   * {@link IListQueryBuilder.IListQueryRunnerWithTimeout} implementation for {@link JdbcListQueryRunner}.
   */
  private class JdbcListRunnableQueryWithTimeout implements IListQueryBuilder.IListQueryRunnerWithTimeout {

    @Override
    public IListQueryBuilder.IListQueryRunnerWithTimeout withDictionarizedValues() {
      // Returns this wrapper so the chain keeps the timeout-aware type.
      JdbcListQueryRunner.this.withDictionarizedValues();
      return this;
    }

    @Override
    public ICursor run() throws TimeoutException {
      return JdbcListQueryRunner.this.run();
    }

    @Override
    public IListQueryBuilder.IListQueryBuilderWithAcceptor withAcceptor(IPartitionedResultAcceptor acceptor) {
      return JdbcListQueryRunner.this.withAcceptor(acceptor);
    }
  }
}
