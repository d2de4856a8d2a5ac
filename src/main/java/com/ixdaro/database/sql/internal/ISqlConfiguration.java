package com.ixdaro.database.sql.internal;

import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;

/**
 * Configuration for SQL databases.
 *
 */
public interface ISqlConfiguration {

  /**
   * Direct query base settings.
   *
   * @return Direct query base settings
   */
  IDirectQueryBaseSettings getSettings();

  /**
   * Returns the SQL flavor of this database. See {@link ISqlFlavor}.
   *
   * @return The SQL flavor of this database
   */
  ISqlFlavor getSqlFlavor();

  /**
   * Adds the new custom SQL aggregation function in the SQL dialect for this database.
   *
   * @param aggregationFunction custom aggregation function
   */
  void addAggregationFunction(final ISqlAggregationFunction aggregationFunction);

  /**
   * Removes the existing custom SQL aggregation function from the SQL dialect for this database.
   *
   * @param aggregationKey key of the aggregation function to be removed from the SQL dialect for
   *     this database
   */
  void removeAggregationFunction(final String aggregationKey);
}
