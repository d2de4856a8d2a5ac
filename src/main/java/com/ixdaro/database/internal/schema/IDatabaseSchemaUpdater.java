package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.api.schema.TableJoin;
import com.ixdaro.database.internal.schema.impl.IncompatibleDatabasesForJoinException;
import com.ixdaro.type.IFieldType;
import com.ixdaro.util.cells.ICellFunction;

import java.util.Optional;

/**
 * Class describing how to update a {@link IDatabaseSchema database schema}.
 */
public interface IDatabaseSchemaUpdater {

  /**
   * Get the current resulting schema.
   *
   * @return the current result schema
   */
  IDatabaseSchema getCurrentSchema();

  /**
   * Remove the table at the given name.
   *
   * @param tableName The name of the table to delete.
   */
  void removeTable(String tableName);

  /**
   * Remove the given field from the table.
   *
   * @param field The field to remove.
   * @throws UnsupportedOperationException If the field is mandatory.
   */
  void removeField(StoreField field) throws UnsupportedOperationException;

  /**
   * Remove the join between two tables.
   *
   * @param sourceTable The name of the source of the join.
   * @param targetTable The name of the target of the join.
   */
  void removeJoin(String sourceTable, String targetTable);

  /**
   * Set the field as dictionarized, if it is not already the case.
   *
   * @param field The field to set as dictionarized.
   */
  void dictionarizeField(StoreField field);

  /**
   * Set the field as dictionarized, if it is not already the case.
   *
   * @param field The field to set as dictionarized.
   */
  void dictionarizeField(ReachableField field);

  /**
   * Set the dictionarized field to reject the empty {@link String}, if it is not already the case.
   *
   * @param field The field to set as not accepting empty {@link String}.
   */
  void rejectEmptyString(StoreField field);

  /**
   * Set the field as not nullable and the default value if the current one is not compatible with the new type.
   *
   * @param field The field to modify.
   * @param noNullValueIfIncompatible The value to use if the current one is not compatible with the new type.
   */
  void makeFieldNonNullable(StoreField field, Optional<Object> noNullValueIfIncompatible);

  /**
   * Change the default value of a field and convert all {@code null} occurrences
   * in the field column to the new default one.
   *
   * @param field The field to modify.
   * @param newDefaultValue The new default value.
   */
  void changeDefaultValue(StoreField field, Object newDefaultValue);

  /**
   * Change the type of a field and convert it to an other type.
   *
   * @param field      The field to modify.
   * @param toType     The type to convert the field to. This type must accept all the values of the current one.
   * @param conversion The function that converts the old values to the new ones.
   */
  void changeFieldType(StoreField field, IFieldType toType, ICellFunction conversion);

  /**
   * Add the join between two tables on the given fields.
   *
   * @param join The join to add.
   * @throws IncompatibleDatabasesForJoinException If tables using different dictionaries are being join on non-primitive fields.
   */
  void addJoin(TableJoin join) throws IncompatibleDatabasesForJoinException;

  /**
   * Use the same dictionary as another field.
   *
   * <b>The target field must be dictionarized.</b>
   *
   * @param field           The field to use the same dictionary as in {@code fieldToCopyFrom}
   * @param fieldToCopyFrom The field to copy the dictionary from.
   */
  void useSameDictionary(StoreField field, StoreField fieldToCopyFrom);

  /**
   * Use the same dictionary as another field.
   *
   * <b>The target field must be dictionarized.</b>
   *
   * @param field               The field to use the same dictionary as in {@code fieldToCopyDictFrom}
   * @param fieldToCopyDictFrom The field to copy the dictionary from.
   */
  void useSameDictionary(StoreField field, ReachableField fieldToCopyDictFrom);

  /**
   * Use the same dictionary as another field.
   *
   * <b>The target field must be dictionarized.</b>
   *
   * @param field               The field to use the same dictionary as in {@code fieldToCopyDictFrom}
   * @param fieldToCopyDictFrom The field to copy the dictionary from.
   */
  void useSameDictionary(ReachableField field, ReachableField fieldToCopyDictFrom);
}
