package com.ixdaro.database.sql.internal.query.model;

import lombok.Data;

/**
 * Represents the following equality comparisons:
 *
 * <pre>
 *     SourceField = TargetField with optional NULL check
 *       {@code
 *         CASE WHEN SourceField = TargetField
 *           THEN TRUE
 *         WHEN SourceField IS NULL AND TargetField IS NULL
 *           THEN TRUE
 *         ELSE FALSE}
 *
 *     null == null with NULL check
 *     null is different from null without NULL check
 * </pre>
 *
 */
@Data
public class SqlEqualsPredicate {

  /** The field which value will be compared to target one. */
  private final ISqlField sourceField;

  /** The field used as a reference for the comparison. */
  private final ISqlField targetField;

  /** If true, add a check for NULL to avoid discard potential NULL values */
  private final boolean forceNullCheck;

  /**
   * Without the NULL check, two NULL values do not compare equal, so rows where both fields are
   * NULL are dropped.
   */
  public SqlEqualsPredicate(ISqlField sourceField, ISqlField targetField) {
    this(sourceField, targetField, false);
  }

  /**
   * Setting forceNullCheck to true makes NULL on both sides count as a match, at the cost of the
   * longer CASE expression.
   */
  public SqlEqualsPredicate(
      ISqlField sourceField, ISqlField targetField, boolean forceNullCheck) {
    this.sourceField = sourceField;
    this.targetField = targetField;
    this.forceNullCheck = forceNullCheck;
  }
}
