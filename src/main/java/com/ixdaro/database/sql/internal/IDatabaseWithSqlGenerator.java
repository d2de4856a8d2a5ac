package com.ixdaro.database.sql.internal;

import com.ixdaro.database.sql.internal.schema.IAggregateTableSqlGenerator;

/**
 * A contract for Sql databases that need to create queries for aggregate tables.
 *
 */
public interface IDatabaseWithSqlGenerator {

  /**
   * @return a way to get the sql query for a given aggregate table
   */
  IAggregateTableSqlGenerator getAggregateTableSqlQueryGenerator();
}
