package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.sql.internal.query.model.ISqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;

/**
 * Creates the expression provider gathering the values of a selected field of a sub-query into an
 * array.
 */
@FunctionalInterface
public interface ArrayAggExpressionProviderFactory {

  /**
   * @param selectField the field of the sub-query whose values are gathered
   * @return the provider of the array aggregation expression
   */
  ISqlExpressionProvider create(ISqlSelectField selectField);
}
