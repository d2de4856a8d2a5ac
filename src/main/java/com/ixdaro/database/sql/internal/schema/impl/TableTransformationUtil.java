package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.commons.internal.schema.UnnestedVectorColumn;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlDataTableVisitor;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.selsaren.util.impl.QfsStrings;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Utility class allowing sql data table transformation. */
public class TableTransformationUtil {

  private TableTransformationUtil() {
    // Do nothing
  }

  /**
   * Rename the table.
   *
   * @param table The table to rename.
   * @param newName The new table name.
   * @return A new table instance with the new name.
   */
  public static ISqlDataTable renameTable(final ISqlDataTable table, final String newName) {
    QfsStrings.requireNonNullNorBlank(newName, "New table name");
    // Both kinds of table return a new instance; the original is never modified.
    return ISqlDataTableVisitor.switchOnType(
        table, sqlTable -> sqlTable.rename(newName), unnestedVectorTable -> unnestedVectorTable.rename(newName));
  }

  /**
   * Transforms the given table to a {@link SqlUnnestedVectorDataTable vector table}.
   *
   * @param sqlTable The table to vectorized.
   * @param indexFieldName The identifier column of the vectorized table.
   * @param vectorFields The fields to vectorize.
   * @return The new transformed table.
   * @see SqlUnnestedVectorDataTable#convertToVectorTable(ISqlDataTable, List, String)
   */
  public static ISqlDataTable vectorizeTable(
      final ISqlDataTable sqlTable,
      final String indexFieldName,
      final List<String> vectorFields) {
    // Each name is unaliased, so the vector field keeps the name of its source column.
    final List<UnnestedVectorColumn> vectorColumns =
        vectorFields.stream()
            .map(UnnestedVectorColumn::unaliased)
            .collect(Collectors.toUnmodifiableList());
    // All validation of the index and vector fields takes place in the conversion itself.
    return SqlUnnestedVectorDataTable.convertToVectorTable(sqlTable, vectorColumns, indexFieldName);
  }

  /**
   * @param sqlTable the table to modify.
   * @param selectedFields the fields to keep. Fields that does not appear in this list are
   *     removed.
   * @return a new updated table with a modified list of fields.
   */
  public static ISqlDataTable selectFields(
      ISqlDataTable sqlTable, Collection<String> selectedFields) {
    // This applies to both table kinds, before the type-specific selection.
    if (sqlTable.getKeyFieldNames().stream().anyMatch(Predicate.not(selectedFields::contains))) {
      throw new IllegalArgumentException("Cannot remove key fields from table " + sqlTable.getName());
    }
    return ISqlDataTableVisitor.switchOnType(
        sqlTable,
        table -> table.selectFields(selectedFields),
        unnestedVectorTable -> unnestedVectorTable.selectFields(selectedFields));
  }

  /**
   * Sets the fields key in the given table.
   *
   * <p>It is not possible to change the keys in an unnested vector tables.
   *
   * @param sqlTable The table to modify.
   * @param keyFields The new key fields.
   * @return The updated table.
   */
  public static ISqlDataTable setKeyFields(
      final ISqlDataTable sqlTable, final List<String> keyFields) {
    return ISqlDataTableVisitor.switchOnType(
        sqlTable,
        table -> table.toBuilder().keyFieldNames(keyFields).build(),
        unnestedVectorTable -> {
          // Keys of a vector table are derived during conversion, so only the same set, in any
          // order, is accepted, and then the table is returned unchanged.
          final Set<String> currentKeyFields =
              sqlTable.getKeyFields().stream()
                  .map(IDataTableField::getName)
                  .collect(Collectors.toUnmodifiableSet());
          // Set.copyOf drops duplicates, so a list that repeats a current key still matches.
          if (Set.copyOf(keyFields).equals(currentKeyFields)) {
            return unnestedVectorTable;
          }
          throw new IllegalArgumentException(
              "In vectorized table, key fields are automatically defined."
                  + " It is not possible to override them for "
                  + unnestedVectorTable.getName());
        }
    );
  }

  /**
   * Sets the fields clustering in the given table.
   *
   * <p>It is not possible to update clustering fields in vector tables
   *
   * @param sqlTable The table to modify.
   * @param clusteringFields The new clustering fields.
   * @return The updated table.
   * @throws IllegalArgumentException if you try to update the clustering fields in a vector table
   */
  public static ISqlDataTable setClusteringFields(
      final ISqlDataTable sqlTable, final List<String> clusteringFields) {
    // Clustering is cleared before the new list is set, so it replaces the old fields instead of
    // adding to them.
    return ISqlDataTableVisitor.switchOnType(
        sqlTable,
        table -> table.toBuilder().clearClusteringFields().clusteringFields(clusteringFields).build(),
        sqlUnnestedVectorDataTable -> {
          throw new IllegalArgumentException("Cannot set clustering fields on an unnested table.");
        }
    );
  }

  /**
   * Updates the field in the table. In vector table, the updated field can not be a vector field.
   *
   * @param table The table to modify.
   * @param originalName The original filed name.
   * @param field the updated field.
   * @return The updated table containing the new field.
   */
  public static ISqlDataTable updateField(
      ISqlDataTable table, String originalName, ISqlFieldDescription field) {
    return ISqlDataTableVisitor.switchOnType(
        table,
        sqlTable -> sqlTable.updateField(originalName, field),
        unnestedVectorTable -> unnestedVectorTable.updateField(originalName, field)
    );
  }

  /**
   * Updates the table fields, without changing the original keys.
   *
   * @param table The table to update.
   * @param fields The updated fields.
   * @return The resulting updated table.
   */
  public static ISqlDataTable updateTableFields(
      final ISqlDataTable table, final List<ISqlFieldDescription> fields) {
    // The current keys are passed on, so every key must still name one of the new fields for the
    // table to stay consistent.
    return updateTableFieldsAndKeys(table, fields, table.getKeyFieldNames());
  }


  /**
   * Updates the table fields and keys.
   *
   * @param table The table to update.
   * @param fields The updated fields.
   * @param keys The new keys.
   * @return The resulting updated table.
   */
  public static ISqlDataTable updateTableFieldsAndKeys(
      final ISqlDataTable table, final List<ISqlFieldDescription> fields, final List<String> keys) {
    // No validation happens here for either kind; a vector table can receive keys or fields that
    // break the rules enforced by convertToVectorTable.
    return ISqlDataTableVisitor.switchOnType(
        table,
        t -> t.toBuilder().fields(fields).keyFieldNames(keys).build(),
        t -> t.toBuilder().fields(fields).keyFieldNames(keys).build()
    );
  }


  /**
   * Represent the given table as a string.
   *
   * @param table The table to represent.
   * @return A string summarizing the table.
   */
  public static String tableToString(final IDataTable table) {
    // Only the name is shown, so the output stays short even for wide tables.
    return "Table{" + "name=" + table.getName() + '}';
  }
}
