package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.sql.internal.query.resolution.SqlColumnReference;

import jakarta.annotation.Nullable;

/**
 * SQL data model to be used in the SELECT and GROUP BY clauses.
 */
public interface ISqlSelectField {

  // TODO try to make it non-null
  /**
   * @return The identifier of the field alias (null means default field name)
   */
  @Nullable
  SanitizedColumnIdentifier getAlias();

  /**
   * @return The reference of the data model element
   */
  @Nullable
  SqlColumnReference getReference();

  /**
   * Applies the given visitor on this field with accept double dispatch pattern.
   *
   * @see ISqlSelectFieldVisitor
   */
  <R> R accept(ISqlSelectFieldVisitor<R> selectFieldVisitor);

  /**
   * Rebuilds the field with a new output reference and alias, keeping every other attribute; the
   * input field is left unchanged.
   */
  static ISqlSelectField updateSqlReference(
      ISqlSelectField field, SqlColumnReference reference, SanitizedColumnIdentifier alias) {
    // Dispatches on the concrete type so each kind keeps its own extra data, such as the
    // aggregation expression provider and source fields.
    return ISqlSelectFieldVisitor.switchOnType(
        field,
        selectionField -> new SqlSelectionField(reference, selectionField.getField(), alias),
        aggField ->
            new SqlAggregatedField(
                reference,
                aggField.getExpectedType(),
                aggField.getExpressionProvider(),
                aggField.getFields(),
                alias));
  }
}
