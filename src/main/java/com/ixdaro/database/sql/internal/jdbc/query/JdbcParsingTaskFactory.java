/*
 * Builds the tasks that turn a JDBC result set into aggregate query results for a partitioned
 * acceptor. buildParsingTasks always returns a single conversion task. That task reads its result
 * set through the holder and uses a converter that getResultSetConverter assembles from the
 * computed query and the runnable query.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;
import lombok.AllArgsConstructor;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/** Builds the tasks converting a JDBC result set into an aggregate query result. */
@AllArgsConstructor
public class JdbcParsingTaskFactory implements IJdbcParsingTaskFactory {

  private final IResultSetReaderFactory readerFactory;

  @Override
  public List<ResultSetConversionTask> buildParsingTasks(
      CountedCompleter<?> parent,
      IPartitionedAggregateResultAcceptor acceptor,
      ResultSetHolder resultSetHolder,
      ISqlComputedQuery<ExecutableQueryWithPositionalParameters> query,
      AggregateRunnableQuery runnableQuery
  ) {
    // resultSetHolder::getResultSet is passed as a method reference, so the result set is read
    // from the holder only when the task asks for it.
    return List.of(
        new ResultSetConversionTask(
            parent,
            query.getQuery(),
            acceptor,
            resultSetHolder::getResultSet,
            getResultSetConverter(query, runnableQuery)
        )
    );
  }

  protected ResultSetToAggregateQueryResultConverter getResultSetConverter(
      ISqlComputedQuery<ExecutableQueryWithPositionalParameters> query,
      AggregateRunnableQuery runnableQuery
  ) {
    // Chunk size, size tracker and partition id lookup come from the runnable query, and each
    // result set is wrapped in a ResultSetAdapter built with readerFactory.
    return new ResultSetToAggregateQueryResultConverter(
        query.getResultModel(),
        runnableQuery.getQuery().getChunkSize(),
        runnableQuery.getSizeTracker(),
        runnableQuery.getQuery().getPartitioning()::getPartitionId,
        resultSet -> new ResultSetAdapter(resultSet, readerFactory)
    );
  }
}
