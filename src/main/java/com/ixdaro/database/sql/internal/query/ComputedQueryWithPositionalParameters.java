/*
 * Pairs a SQL result model with an executable query whose parameters are bound by position or
 * inlined.
 */
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;

public class ComputedQueryWithPositionalParameters
    extends ISqlComputedQuery<ExecutableQueryWithPositionalParameters> {

  public ComputedQueryWithPositionalParameters(
      SqlResultModel resultModel, ExecutableQueryWithPositionalParameters query) {
    // Stores both values unchanged in the parent.
    super(resultModel, query);
  }
}
