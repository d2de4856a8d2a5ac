package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.sql.internal.query.resolution.SqlColumnReference;
import com.ixdaro.type.IFieldType;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.Data;

/**
 * Represents a field in data model that is an expression aggregating partially its input fields.
 */
@Data
public class SqlAggregatedField implements ISqlSelectField {

  /** Output reference of this field. */
  @Nullable
  private final SqlColumnReference reference;

  /** Expected type of the field once evaluated. */
  private final IFieldType expectedType;

  /** Provider of the SQL expression for evaluating the field. */
  private final ISqlExpressionProvider expressionProvider;

  /** SQL fields required to evaluate the field. */
  private final List<? extends ISqlField> fields;

  /** Alias of this field for the result data model. */
  @Nullable
  private final SanitizedColumnIdentifier alias;

  /**
   * Double dispatch: calling visit with this picks the aggregated-field overload at compile time.
   */
  @Override
  public <R> R accept(ISqlSelectFieldVisitor<R> visitor) {
    return visitor.visit(this);
  }

  /**
   * Reference and alias may be null; a null alias means the default field name is used in the
   * result.
   */
  public SqlAggregatedField(
      @Nullable SqlColumnReference reference,
      IFieldType expectedType,
      ISqlExpressionProvider expressionProvider,
      List<? extends ISqlField> fields,
      @Nullable SanitizedColumnIdentifier alias) {
    this.reference = reference;
    this.expectedType = expectedType;
    this.expressionProvider = expressionProvider;
    // The list is kept as given, not copied, so later changes to it by the caller show up in this
    // field.
    this.fields = fields;
    this.alias = alias;
  }
}
