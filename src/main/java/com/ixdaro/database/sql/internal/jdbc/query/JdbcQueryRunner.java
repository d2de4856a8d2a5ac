/*
 * Plugs JDBC runners into ASqlQueryRunner for list, aggregate, get-by-key and distinct queries.
 * Each factory method builds a fresh runner from the query, its parameters or key, and the data
 * version given to the constructor.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.sql.internal.jdbc.JdbcDataVersion;
import com.ixdaro.database.sql.internal.query.ASqlQueryRunner;

import java.util.List;
import java.util.Map;

public class JdbcQueryRunner extends ASqlQueryRunner<JdbcDataVersion> {

  /**
   * The version is kept by the base class and handed to every runner built below.
   */
  public JdbcQueryRunner(final JdbcDataVersion version) {
    super(version);
  }

  @Override
  protected IListQueryBuilder.IListQueryRunner getListQueryRunner(
    final ListQuery query, final Map<String, Object> parameters) {
    return new JdbcListQueryRunner(query, parameters, version);
  }

  @Override
  protected IAggregateQueryBuilder.IAggregateQueryRunner getAggregateQueryRunner(
    final AggregateQuery query, final Map<String, Object> parameters) {
    return new JdbcAggregateQueryRunner(query, parameters, version);
  }

  /**
   * Get-by-key runners receive the key values as an ordered list rather than a named parameter
   * map.
   */
  @Override
  protected IGetByKeyQueryBuilder.IGetByKeyQueryRunner getGetByKeyQueryRunner(
    final GetByKeyQuery query, final List<Object> key) {
    return new JdbcGetByKeyQueryRunner(query, key, version);
  }

  @Override
  protected IDistinctQueryBuilder.IDistinctQueryRunner getDistinctQueryRunner(
      final DistinctQuery query, final Map<String, Object> parameters) {
    return new JdbcDistinctQueryRunner(query, parameters, version);
  }
}
