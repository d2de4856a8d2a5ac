/*
 * Pairs a SQL result model with an executable query whose parameters are bound by name.
 */
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;

public class ComputedQueryWithNamedParameters
    extends ISqlComputedQuery<ExecutableQueryWithNamedParameters> {

  public ComputedQueryWithNamedParameters(
      SqlResultModel resultModel, ExecutableQueryWithNamedParameters query) {
    // Stores both values unchanged in the parent.
    super(resultModel, query);
  }
}
