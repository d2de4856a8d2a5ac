/*
 * Lets a lambda that turns source fields and a dialect into SQL text act as an expression
 * provider.
 */
package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.sql.internal.query.ISqlDialect;

import java.util.List;
import java.util.function.BiFunction;

/**
 * Provides an SQL expression from source SQL fields.
 *
 */
@FunctionalInterface
public interface ConstantSqlExpressionProvider
    extends BiFunction<List<? extends ISqlField>, ISqlDialect, String>, ISqlExpressionProvider {

  @Override
  default SqlFragment buildSqlFragment(List<? extends ISqlField> fields, ISqlDialect dialect) {
    // The fragment holds one string part and no parameters.
    return new SqlFragment(apply(fields, dialect));
  }
}
