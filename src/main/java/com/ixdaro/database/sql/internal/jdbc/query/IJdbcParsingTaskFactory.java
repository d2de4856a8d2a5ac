package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Class capable to build the tasks parsing JDBC results.
 */
public interface IJdbcParsingTaskFactory {

  /**
   * Builds the tasks that will be used to convert results from the ResultSet.
   *
   * @param resultSetHolder Description of the result set and associated objects.
   * @param computedQuery   The computed query containing different configuration information on the parsing (column
   *                        types, etc.)
   * @return A list of conversion tasks.
   */
  List<ResultSetConversionTask> buildParsingTasks(
      CountedCompleter<?> topTask,
      IPartitionedAggregateResultAcceptor resultAcceptor,
      ResultSetHolder resultSetHolder,
      ISqlComputedQuery<ExecutableQueryWithPositionalParameters> computedQuery,
      AggregateRunnableQuery runnableQuery);

}
