package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.sql.internal.query.resolution.SqlColumnReference;

import jakarta.annotation.Nullable;

import lombok.Data;

/**
 * Represents a field in data model that is selected as is.
 */
@Data
public class SqlSelectionField implements ISqlSelectField {

  /** Output reference of this field. */
  @Nullable
  private final SqlColumnReference reference;

  /** The selected field. */
  private final ISqlField field;

  /** Alias of this field for the result data model. */
  @Nullable
  private final SanitizedColumnIdentifier alias;

  /**
   * Double dispatch makes the visitor take its selection-field branch. The reference and alias
   * handed along may be null.
   */
  @Override
  public <R> R accept(ISqlSelectFieldVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
