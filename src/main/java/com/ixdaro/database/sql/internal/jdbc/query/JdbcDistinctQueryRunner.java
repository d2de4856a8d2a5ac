package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.IAsyncResultAcceptor;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.commons.internal.query.runner.DistinctRunnableQuery;
import com.ixdaro.database.sql.internal.jdbc.JdbcDataVersion;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.query.SqlQueryValidationUtil;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.store.query.ICursor;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeoutException;

/**
 * Runs an {@link DistinctQuery} resolves all dependencies, then executes the root runnable query.
 *
 */
public class JdbcDistinctQueryRunner implements
    IDistinctQueryBuilder.IDistinctQueryRunner,
    IJdbcQueryRunner<ICursor> {

  /** Whether to dictionarize values in the result cursor. */
  private static final boolean DICTIONARIZED_VALUES = false;

  /** The query to run. */
  private final DistinctQuery query;

  /** The variables available for the query. */
  private final Map<String, Object> parameters;

  /** The data version on which to run the query. */
  private final JdbcDataVersion version;

  /** The SQL flavor to use. */
  private final IJdbcFlavor jdbcFlavor;

  /** The timeout for the query. */
  private @Nullable Duration timeout;

  /**
   * Constructor.
   *
   * @param query The query to run
   * @param variables The map of variables to fill the query variables
   * @param version The DataVersion on which to run the query
   */
  public JdbcDistinctQueryRunner(
      DistinctQuery query,
      Map<String, Object> variables,
      JdbcDataVersion version) {
    this.query = query;
    this.parameters = variables;
    this.version = version;
    // The flavor is read once here, so every computer, preparator and reader built by this runner
    // uses the same flavor even if the configuration changes later.
    this.jdbcFlavor = version.getConfiguration().getSqlFlavor();
  }

  @Override
  public SqlDatabaseEntityResolver getEntityResolver() {
    return this.version.getEntityResolver();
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
  public IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor withAcceptor(IAsyncResultAcceptor<ICursor> acceptor) {
    return new IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor() {

      @Override
      public ICompletionSync run() {
        // Blocks the calling thread until the task submitted to the executor completes, so the
        // returned sync is already done.
        return DatabaseQueryUtil.runQueryInThreadAndBlock(
            this::createQueryTask,
            JdbcDistinctQueryRunner.this.getExecutorProvider()::submitTask
        );
      }

      @Override
      public void runAsync(CountedCompleter<?> completer) {
        // Building the task first validates the query, so an invalid query throws here before the
        // pending count is touched or anything is submitted.
        JdbcCursorAcceptorRunnableQueryTask<DistinctRunnableQuery> queryTask = this.createQueryTask(completer);
        // The pending count is raised before submission so the completer cannot complete before
        // this task reports back; submitting first would let a fast task finish against a zero
        // count.
        completer.addToPendingCount(1);
        JdbcDistinctQueryRunner.this.getExecutorProvider().submitTask(queryTask);
      }

      private JdbcCursorAcceptorRunnableQueryTask<DistinctRunnableQuery> createQueryTask(
          CountedCompleter<?> completer
      ) {
        return JdbcDistinctQueryRunner.this.createQueryTask(completer, acceptor);
      }
    };
  }

  /**
   * Creates a task to asynchronously execute the query.
   *
   * @param completer The completer that will be notified when the task is done.
   * @param acceptor The object that will receive the result
   * @return a task to asynchronously execute the query.
   */
  private JdbcCursorAcceptorRunnableQueryTask<DistinctRunnableQuery> createQueryTask(
      CountedCompleter<?> completer,
      IAsyncResultAcceptor<ICursor> acceptor) {
    // Will fail with an exception if the query is not valid
    SqlQueryValidationUtil.checkQuery(query, this.getEntityResolver());
    DistinctRunnableQuery runnableQuery = this.buildDistinctRunnableQuery();

    return new JdbcCursorAcceptorRunnableQueryTask<>(
        completer,
        runnableQuery,
        acceptor,
        this.buildQueryComputer(),
        this.getConnectionProvider(),
        this.buildQueryTaskHandler(),
        this.buildResultGeneratorFactory());
  }

  @Override
  public IDistinctQueryBuilder.IDistinctQueryRunnerWithTimeout withTimeout(Duration timeout) {
    // The timeout is stored on this runner, not on the returned object, so it also applies to any
    // later run or withAcceptor call made on this runner.
    this.timeout = timeout;
    return new JdbcDistinctRunnableQueryWithTimeout();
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
    // Will fail with an exception if the query is not valid
    SqlQueryValidationUtil.checkQuery(query, this.getEntityResolver());
    DistinctRunnableQuery runnableQuery = this.buildDistinctRunnableQuery();
    JdbcRunnableQueryExecutor<DistinctRunnableQuery, ICursor> queryExecutor =
        this.buildQueryExecutor(runnableQuery);
    return queryExecutor.execute();
  }

  /**
   * Builds a DistinctRunnableQuery.
   *
   * @return the DistinctRunnableQuery.
   */
  private DistinctRunnableQuery buildDistinctRunnableQuery() {
    // The timeout is read now, so only calls to withTimeout made before the query is built take
    // effect; a null timeout is passed through as is.
    return new DistinctRunnableQuery(this.query, this.parameters, this.timeout);
  }

  @Override
  public JdbcCursorGeneratorFactory buildResultGeneratorFactory() {
    // Distinct results are never dictionarized, since the flag is a constant false.
    return new JdbcCursorGeneratorFactory(this.getResultReaderFactory(), DICTIONARIZED_VALUES);
  }

  protected class JdbcDistinctRunnableQueryWithTimeout implements IDistinctQueryBuilder.IDistinctQueryRunnerWithTimeout {

    @Override
    public ICursor run() throws TimeoutException {
      // Delegates to the plain run, so the timeout is enforced only through the runnable query
      // built there; this method adds no waiting of its own.
      return JdbcDistinctQueryRunner.this.run();
    }

    @Override
    public IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor withAcceptor(IAsyncResultAcceptor<ICursor> acceptor) {
      return JdbcDistinctQueryRunner.this.withAcceptor(acceptor);
    }
  }

}
