package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.sql.internal.schema.IExternalColumn;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.type.IFieldType;

import jakarta.annotation.Nullable;
import lombok.AllArgsConstructor;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * A {@link ISqlField} From a {@link SqlQueryView}. Can only be used as an argument. The column must
 * be defined in the {@link SqlQueryView} itself.
 *
 * @see SqlTableColumn
 */
@Value
@NonFinal
@AllArgsConstructor
@ToString
public class SqlQueryTableField implements ISqlField {

  /** The {@link SqlTableColumn} queried. */
  SqlTableColumn tableColumn;

  /** The alias of the table where {@link #tableColumn} belongs. */
  SanitizedTableIdentifier tableAlias;

  /**
   * The alias used in the subquery when using a {@link SanitizedColumnIdentifier} at a referenced
   * position.
   */
  SanitizedColumnIdentifier column;


  /**
   * Creates a {@link SqlQueryTableField}.
   *
   * @param table {@link ISqlDataTable} where the field belongs.
   * @param tableAlias alias of the table used in the query.
   * @param externalColumn {@link IExternalColumn} queried.
   * @param localType type of the field after parsing (the field can be of any type except array
   *     type).
   * @return a {@link SqlQueryTableField}.
   */
  public static SqlQueryTableField of(
      ISqlDataTable table,
      SanitizedTableIdentifier tableAlias,
      IExternalColumn externalColumn,
      IFieldType localType) {
    final SqlTableColumn tableField = new SqlTableColumn(table, externalColumn, localType);
    // The column identifier defaults to the external column's name, so the field is referenced by
    // its physical name until a wrapping query gives it an alias.
    return new SqlQueryTableField(tableField, tableAlias,
        new SanitizedColumnIdentifier(externalColumn.getName()));
  }

  public static SqlQueryTableField of(
      ISqlDataTable table,
      SanitizedTableIdentifier tableAlias,
      ISingleColumnFieldDescription field) {
    // The description's external column and type are passed through, so the local type is the one
    // declared by the field description.
    return of(
        table,
        tableAlias,
        field.getExternalColumn(),
        field.getType());
  }

  public static SqlQueryTableField of(SqlTableColumn column, SanitizedTableIdentifier tableAlias){
    // Same default as the other factories: the referenced column name is the external column's
    // name.
    return new SqlQueryTableField(
        column,
        tableAlias,
        new SanitizedColumnIdentifier(column.getExternalColumn().getName()));
  }

  @Override
  public SqlQueryTableField deriveWrappingQueryField(SanitizedTableIdentifier subTableAlias,
      @Nullable SanitizedColumnIdentifier subQueryFieldAlias) {
    // The underlying table column is kept, so callers can still reach the source table and type
    // after the field has been wrapped in a subquery.
    SanitizedColumnIdentifier fieldReference = subQueryFieldAlias != null
                                      ? subQueryFieldAlias : column;
    return new SqlQueryTableField(tableColumn, subTableAlias, fieldReference);
  }
}
