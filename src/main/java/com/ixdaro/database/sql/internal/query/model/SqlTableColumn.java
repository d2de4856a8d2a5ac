package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.sql.internal.schema.IExternalColumn;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.type.IFieldType;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * A SQL table column is a pair of {@link IExternalColumn} and {@link ISqlDataTable}, plus the
 * associated {@link IFieldType}. The {@link ISqlDataTable} is optional; if not set, the column
 * represents the result of an operation executed outside of any view, or a condition connected to
 * no fact.
 */
@Value
@NonFinal
public class SqlTableColumn {

  /** The {@link ISqlDataTable} of the column. {@code null} if not table-specific */
  ISqlDataTable table;

  /** The external column. */
  IExternalColumn externalColumn;

  /** Local type as used in {@link ISchema}. */
  IFieldType localType;

  /**
   * No null check is made here; the table may be null for columns that do not belong to any table.
   */
  public static SqlTableColumn of(
      ISqlDataTable table,
      ISingleColumnFieldDescription fieldDescription) {
    return new SqlTableColumn(
        table,
        fieldDescription.getExternalColumn(),
        fieldDescription.getType());
  }

  /**
   * Create a {@link SqlTableColumn} from a {@link ISqlDataTable} and a field name.
   *
   * @param table the SQL {@link ISqlDataTable}
   * @param fieldName the field name. Be careful, this name is case-sensitive.
   * @return the associated {@link SqlTableColumn}
   */
  public static SqlTableColumn of(ISqlDataTable table, String fieldName) {
    // The lookup is case-sensitive.
    final ISqlFieldDescription fieldDescription = table.getField(fieldName);
    // Only single-column descriptions are accepted; any other kind of description ends in the
    // exception below.
    if (fieldDescription instanceof ISingleColumnFieldDescription) {
      return SqlTableColumn.of(table, (ISingleColumnFieldDescription) fieldDescription);
    }
    // A field that getField does not match also ends here, unless getField throws first.
    throw new IxdaRoRuntimeException(
        "Cannot get SQL column based on multiple columns field " + fieldName);
  }
}
