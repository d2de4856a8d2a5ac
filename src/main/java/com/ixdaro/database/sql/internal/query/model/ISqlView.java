package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;

/**
 * Implemented by any SQL query data model element that can be the source of a SQL query, e.g.
 * table, inner select result or join result.
 */
public interface ISqlView {
  /**
   * @return The identifier of the table alias (null means default table name)
   */
  SanitizedTableIdentifier getAlias();
}
