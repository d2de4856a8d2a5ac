package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.sql.internal.query.ISqlDialect;

import java.util.List;

/**
 * Describes an expression depending on sql fields.
 */
public interface ISqlExpressionProvider {

  /**
   * Builds the SQL fragment corresponding to this expression provider.
   *
   * @param sourcesFields Fields this expression depends on
   * @param dialect Dialect to use to format the fragment
   * @return The SQL fragment
   */
  SqlFragment buildSqlFragment(List<? extends ISqlField> sourcesFields, ISqlDialect dialect);
}
