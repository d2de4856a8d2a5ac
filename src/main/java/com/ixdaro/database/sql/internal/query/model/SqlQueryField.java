package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;

import jakarta.annotation.Nullable;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * A {@link ISqlField} From a {@link SqlQueryView}. Can only be used as an argument. The
 * field must be defined in the {@link SqlQueryView} itself.
 * <p>This field represents the result of any expression. It needs to be aliased before using one as an argument of a {@link
 * SqlQueryView}
 *
 */
@Value
@NonFinal
public class SqlQueryField implements ISqlField {

  SanitizedTableIdentifier tableAlias;
  SanitizedColumnIdentifier column;

  @Override
  public ISqlField deriveWrappingQueryField(SanitizedTableIdentifier subTableAlias,
      @Nullable SanitizedColumnIdentifier subQueryFieldAlias) {
    // When no alias is given, the wrapping query refers to the field by its own column name, so
    // only the table alias changes.
    SanitizedColumnIdentifier fieldReference = subQueryFieldAlias != null
        ? subQueryFieldAlias : column;
    // A new instance is returned, and this field still points at its original table alias.
    return new SqlQueryField(subTableAlias, fieldReference);
  }
}
