package com.ixdaro.database.sql.internal.query.model;

import java.util.function.Function;

/**
 * Defines all possible operations on the select fields of the SQL query data model. See {@link
 * ISqlSelectField}.
 *
 * <p>Using the accept double dispatch pattern.
 */
public interface ISqlSelectFieldVisitor<R> {

  R visit(SqlSelectionField table);

  R visit(SqlAggregatedField table);

  /**
   * Lets callers handle each select field kind with two lambdas instead of writing a visitor
   * class; adding a new field kind requires a new parameter here.
   */
  static <R> R switchOnType(
      ISqlSelectField input,
      Function<SqlSelectionField, R> selectionFieldAction,
      Function<SqlAggregatedField, R> aggregatedFieldAction) {
    return input.accept(
        new ISqlSelectFieldVisitor<R>() {
          @Override
          public R visit(SqlSelectionField table) {
            return selectionFieldAction.apply(table);
          }

          @Override
          public R visit(SqlAggregatedField table) {
            return aggregatedFieldAction.apply(table);
          }
        });
  }
}
