/*
 * Holds the outcome of computing a SQL query: the result model together with the executable query,
 * typed by how that query binds its parameters.
 */
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.commons.internal.query.IComputedQuery;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedAggregatedElement;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;

public class ISqlComputedQuery<T extends IExecutableQuery>
    implements IComputedQuery<SqlResolvedSelectionField, SqlResolvedAggregatedElement> {

  private final SqlResultModel resultModel;
  private final T query;

  /**
   * Protected, so only subclasses or code in this package create instances; both fields are kept
   * as given, with no null checks.
   */
  protected ISqlComputedQuery(SqlResultModel resultModel, T query) {
    this.resultModel = resultModel;
    this.query = query;
  }

  @Override
  public SqlResultModel getResultModel() {
    return resultModel;
  }

  /**
   * Returns the concrete query type, so callers need no cast.
   */
  public T getQuery() {
    return query;
  }
}
