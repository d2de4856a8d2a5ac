package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;

import jakarta.annotation.Nullable;

/**
 * Represents a reference to a field from a given table.
 */
public interface ISqlField {

  /**
   * @return Alias of the table containing the field
   */
  SanitizedTableIdentifier getTableAlias();

  /**
   * @return Referenced column
   */
  SanitizedColumnIdentifier getColumn();

  /**
   * Derives a field object to map a field from an inner query to a field of an outer query that
   * wraps the inner query.
   *
   * @param tableAlias Alias of the outer table
   * @param requestedReference Requested reference
   * @return The derived field
   */
  ISqlField deriveWrappingQueryField(
      SanitizedTableIdentifier tableAlias,
      @Nullable SanitizedColumnIdentifier requestedReference);
}
