package com.ixdaro.database.sql.internal.version.impl;

import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;

/**
 * Factory used to create time travel services of a sql database.
 *
 * @param <V> The type of the service
 */
public interface ISqlTimeTravelServiceFactory<V extends ITimeTravelService> {

  /**
   * Creates a new time travel service for the given {@link SqlDataSchema}.
   *
   * @param schema The schema used to read data.
   * @return A new service.
   */
  V build(SqlDataSchema schema);
}
