package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;

/**
 * Interface for factories building {@link AJdbcResultGenerator} that will then be used for
 * processing JDBC results.
 *
 * @param <R> The type of result handled by the generator built from this factory.
 */
public interface IJdbcResultGeneratorFactory<R> {

  /**
   * Called once per computed query; the generator keeps that query to wrap errors raised while
   * processing its result.
   */
  AJdbcResultGenerator<R> build(
      ISqlComputedQuery<ExecutableQueryWithPositionalParameters> computedQuery);

}
