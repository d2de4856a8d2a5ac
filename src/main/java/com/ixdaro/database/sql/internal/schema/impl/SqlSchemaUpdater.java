/*
 * Applies structural changes to a SQL data schema: tables, fields, aggregate tables, joins, vector
 * conversions, clustering fields and field dictionaries. Each public mutation first runs checks,
 * either inherited from the base updater or defined here, such as existence, uniqueness or use in
 * joins. It then passes a transformer from SchemaTransformationUtil to applyTransformer, which
 * changes the underlying schema. Lookups go through entityResolver, which wraps the underlying
 * schema as it is at that moment, so later checks see the earlier changes made by the same
 * updater. Dictionary creation, merging and sharing are also recorded in the dictionary
 * transaction given at construction.
 */
package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.api.schema.TableJoin;
import com.ixdaro.database.commons.internal.schema.ADatabaseSchemaUpdater;
import com.ixdaro.database.commons.internal.schema.FieldDomainDictionaryKey;
import com.ixdaro.database.commons.internal.schema.IDomainDictionaryTransaction;
import com.ixdaro.database.commons.internal.schema.SchemaValidationUtil;
import com.ixdaro.database.commons.internal.schema.UnnestedVectorColumn;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.sql.api.schema.SqlJoin;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlDataTableVisitor;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescriptionVisitor;
import com.ixdaro.database.sql.internal.schema.ISqlSchemaUpdater;
import com.ixdaro.database.sql.internal.schema.MultiColumnVectorSqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.schema.Vectorizer;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.selsaren.store.Types;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

/** Updater applying structural changes to a {@link SqlDataSchema}. */
public class SqlSchemaUpdater
    extends ADatabaseSchemaUpdater<SqlDataSchema, ISqlFieldDescription>
    implements ISqlSchemaUpdater {

  /** Message in case of error. */
  private static final String FIELD_USED_IN_JOIN_ERROR =
      "Field {0} could not be use as a special vector table column because it is referenced by the following joins: {1}";

  /**
   * Constructor for SqlSchemaUpdater.
   *
   * @param schema The schema to use.
   * @param dictionaryTransaction The associated dictionary transaction.
   */
  public SqlSchemaUpdater(
	  @NonNull final SqlDataSchema schema,
	  @NonNull final IDomainDictionaryTransaction dictionaryTransaction) {
	super(dictionaryTransaction);
	// Changes go to a clone of the given schema, not to the given object itself.
	this.underlying = schema.clone();
  }

  @Override
  public void addTable(final ISqlDataTable table) {
	// The name check runs before the transformer, so a clash throws before anything is added.
	this.ensureTableDoesNotExists(table.getName());
	this.applyTransformer(new SchemaTransformationUtil.TableAdder(table));
  }

  @Override
  public void addField(final ISqlFieldDescription field) {
	this.ensureTableExists(field.getTableName());
	// StoreField.from turns the description into a table/field pair, so a second field with the
	// same name in that table is rejected.
	this.ensureFieldDoesNotExist(StoreField.from(field));
	this.applyTransformer(
			new SchemaTransformationUtil.FieldAdder(
					field,
					TableTransformationUtil::updateTableFields
			)
	);
  }

  @Override
  public void addAggregateTable(final InternalAggregateTable aggregateTable) {
	// Both the origin base table and the aggregate's own table must already exist, and the
	// aggregate name must be new among aggregate tables.
	this.ensureTableExists(aggregateTable.getOriginBaseTableName());
	this.ensureTableExists(aggregateTable.getTableName());
	this.ensureAggregateTableDoesNotExist(aggregateTable.getName());
	this.applyTransformer(new SchemaTransformationUtil.AggregateTableAdder(aggregateTable));
  }

  @Override
  public void clearAggregateTables() {
	// No checks are needed here, because clearing cannot reference a missing table.
	this.applyTransformer(new SchemaTransformationUtil.AggregateTableClearer());
  }

  @Override
  public void removeAggregateTables(final Collection<String> aggregateTableNames) {
	this.applyTransformer(new SchemaTransformationUtil.AggregateTableRemover(aggregateTableNames));
  }

  @Override
  public void setAggregateTables(final List<InternalAggregateTable> aggregateTables) {
	// Check
	aggregateTables.forEach(p -> {
		// Every entry is checked before any transformer runs, so one bad entry rejects the whole
		// list.
		this.ensureTableExists(p.getOriginBaseTableName());
		this.ensureTableExists(p.getTableName());
	});
	// Duplicate names collapse in the set. For example, entries named a, a and b give a set of
	// size 2 against a list of 3, which is rejected. A null name would make toUnmodifiableSet
	// throw.
	final Set<String> uniqueNames =
			aggregateTables.stream()
					.map(InternalAggregateTable::getName)
					.collect(Collectors.toUnmodifiableSet());
	if (uniqueNames.size() != aggregateTables.size()) {
	  throw new IllegalArgumentException("Aggregate tables do not have unique names");
	}
	this.applyTransformer(new SchemaTransformationUtil.AggregateTableSetter(aggregateTables));
  }

  @Override
  public void convertToUnnestedVectorTable(
      final String tableName,
      final List<UnnestedVectorColumn> unnestedVectorColumns,
      final String indexColumnName) {
    this.ensureTableExists(tableName);

    // The converted table is built first and validated afterwards, because the checks compare the
    // table before and after the conversion.
    final ISqlDataTable table = this.entityResolver().getTable(tableName);
    final SqlUnnestedVectorDataTable vectorTable =
        SqlUnnestedVectorDataTable.convertToVectorTable(table, unnestedVectorColumns, indexColumnName);

    this.ensureValidVectorConversion(table, vectorTable, unnestedVectorColumns, indexColumnName);
    this.applyTransformer(new SchemaTransformationUtil.TableUpdater(table, vectorTable));
  }

  @Override
  public void convertToMultiColumnVectorTable(
      final String tableName,
      final List<String> vectors
  ) {
    // Only plain SqlDataTable instances can be converted; any other table kind throws
    // IllegalArgumentException.
    final SqlDataTable table = this.ensureTableIsSqlDataTable(tableName);
	// Fields are copied into a mutable list because Vectorizer works on the list in place and its
	// result is not used.
	final List<ISqlFieldDescription> fields = new ArrayList<>(table.getFields());

	Vectorizer.vectorizeFields(fields, vectors);

	// toBuilder keeps every other table property and replaces only the fields.
	final SqlDataTable newTable = table.toBuilder().fields(fields).build();

    this.applyTransformer(new SchemaTransformationUtil.TableUpdater(table, newTable));
  }

  @Override
  public void convertToMultiColumnVectorTable(
      final String tableName,
      final String delimiter
  ) {
    final SqlDataTable table = this.ensureTableIsSqlDataTable(tableName);
	final List<ISqlFieldDescription> fields = new ArrayList<>(table.getFields());

	// Same flow as the list-based variant, but the vector fields are chosen by the delimiter.
	Vectorizer.vectorizeFields(fields, delimiter);

	final SqlDataTable newTable = table.toBuilder().fields(fields).build();

    this.applyTransformer(new SchemaTransformationUtil.TableUpdater(table, newTable));
  }

  @Override
  public void setAsClusteringField(final StoreField field) {
	// ensureTableExists returns the generic table type, so it is cast to reach the SQL-specific
	// builder.
	final ISqlDataTable table = (ISqlDataTable) this.ensureTableExists(field.getStore());
	this.ensureFieldExists(new StoreField(field.getStore(), field.getName()));
	// The first handler applies to plain SQL tables and sets the clustering field on a copy. The
	// second handler covers unnested vector tables, which cannot be clustered.
	final ISqlDataTable tableWithClusteringField =
			ISqlDataTableVisitor.switchOnType(
					table,
					t -> t.toBuilder().clusteringField(field.getName()).build(),
					t -> {
					  throw new IxdaRoRuntimeException("Cannot clusterize fields on the unnested table " + t.getName());
					}
			);
	this.applyTransformer(new SchemaTransformationUtil.TableUpdater(table, tableWithClusteringField));
  }

  @Override
  public void addJoin(final TableJoin join) {
	// The generic join is copied field by field into a SqlJoin, so it goes through the same
	// duplicate and validation checks as the overload below.
	final SqlJoin sqlJoin = SqlJoin.builder()
			.fromTable(join.getSourceTableName())
			.toTable(join.getTargetTableName())
			.name(join.getName())
			.fieldMappings(join.getFieldMappings())
			.targetOptionality(join.getTargetOptionality())
			.build();
	addJoin(sqlJoin);
  }

  @Override
  public void addJoin(final SqlJoin join) {
    // The name must be free before the join is validated against the current tables.
    this.checkJoinDoesNotExist(join.getName());
    this.validateSqlJoin(join);
    this.applyTransformer(new SchemaTransformationUtil.JoinAdder(join));
  }

  @Override
  public void removeTable(final String tableName) {
	this.ensureTableExists(tableName);
	// A table cannot be removed while any join references it.
	this.checkTableNotUsedInJoins(tableName);

	this.applyTransformer(new SchemaTransformationUtil.TableRemover(tableName));
  }

  @Override
  public void removeField(final StoreField field) throws UnsupportedOperationException {
	this.ensureFieldExists(field);
	this.checkFieldNotUsedInJoins(field);
	// Unlike addField, removal also updates the table's keys, so a removed field does not stay in
	// a key.
	this.applyTransformer(
			new SchemaTransformationUtil.FieldRemover(
					field,
					TableTransformationUtil::updateTableFieldsAndKeys
			)
	);
  }

  @Override
  public void removeJoin(final String sourceTable, final String joinName) {
	// Existence is checked by join name before removal.
	this.ensureJoinExists(joinName);
	this.applyTransformer(new SchemaTransformationUtil.JoinRemover(joinName));
  }

  @Override
  protected void doRejectEmptyString(final StoreField field) {
	// The field's type is replaced by a copy that rejects empty strings.
	this.applyTransformer(
			SchemaTransformationUtil.FieldUpdater.singleFieldUpdate(
					field,
					new SchemaTransformationUtil.FieldTypeChanger(FieldType::rejectEmptyString),
					TableTransformationUtil::updateTableFields)
	);
  }

  @Override
  protected void doChangeDefaultValue(final StoreField field, @NonNull final Object defaultValue) {
	// This FieldTypeChanger overload sets the default value on the field's type.
	this.applyTransformer(
			SchemaTransformationUtil.FieldUpdater.singleFieldUpdate(
					field,
					new SchemaTransformationUtil.FieldTypeChanger(defaultValue),
					TableTransformationUtil::updateTableFields)
	);
  }

  @Override
  protected void doChangeFieldType(final StoreField field, final IFieldType type) {
	// The previous type is ignored and replaced by the given type.
	this.applyTransformer(
			SchemaTransformationUtil.FieldUpdater.singleFieldUpdate(
					field,
					new SchemaTransformationUtil.FieldTypeChanger(prev -> type),
					TableTransformationUtil::updateTableFields)
	);
  }

  @Override
  public void dictionarizeField(final StoreField field) {
	this.ensureFieldExists(field);
	final ISqlFieldDescription fieldDescription = this.resolveField(field);
	// Dictionarizing an already dictionarized field is a no-op, so repeated calls are harmless.
	if (fieldDescription.getDictionaryKey() != null) {
	  // field is already dictionarized.
	  return;
	}
	// Of the three handlers, only the first (single fields) is dictionarized; the other two field
	// kinds throw.
	ISqlFieldDescriptionVisitor.switchOnType(fieldDescription, singleField -> {
		final IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey = FieldDomainDictionaryKey.of(field);
		// The dictionary is created with the nullable form of the field's data type.
		final int nullableType = Types.setNullable(singleField.getType().getDataType());
		// The dictionary is registered in the transaction before the field is updated to point at
		// its key.
		this.dictionaryTransaction.newDictionary(dictionaryKey, nullableType, null);
		this.applyTransformer(
				SchemaTransformationUtil.FieldUpdater.singleFieldUpdate(
						field,
						new SchemaTransformationUtil.FieldDictionarySetter(dictionaryKey),
						TableTransformationUtil::updateTableFields
				)
		);
		return singleField; // dictionarize will not be implemented for vectors or unpivoted field.
	}, FieldTransformationUtil::throwCannotDictionarize, FieldTransformationUtil::throwCannotDictionarize);
  }

  @Override
  protected IApplicationDictionaryProvider.IDomainDictionaryKey mergeDictionaries(
		  final ISqlFieldDescription field1,
		  final ISqlFieldDescription field2) {
	// After merging, field1's key is returned, so that dictionary is the one both fields share.
	this.dictionaryTransaction.mergeDictionaries(
			field1.getDictionaryKey(),
			field2.getDictionaryKey()
	);
	return field1.getDictionaryKey();
  }

  @Override
  protected void doUseSameDictionary(final StoreField field1, final StoreField field2, final IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey) {
	// One setter instance serves both fields. Map.of throws if field1 equals field2, because
	// duplicate keys are rejected.
	final SchemaTransformationUtil.FieldDictionarySetter setter = new SchemaTransformationUtil.FieldDictionarySetter(dictionaryKey);
	this.applyTransformer(
			new SchemaTransformationUtil.FieldUpdater(
					Map.of(field1, setter, field2, setter),
					TableTransformationUtil::updateTableFields
			)
	);
  }

  @Override
  protected SqlDatabaseEntityResolver entityResolver() {
	// A new resolver is created on every call over the current underlying schema, so it never
	// reflects a stale state.
	return new SqlDatabaseEntityResolver(this.underlying);
  }

  /**
   * Ensures that the conversion into an unnested vector table is valid.
   *
   * @param table The table before the conversion.
   * @param vectorTable The table after the conversion.
   * @param unnestedVectorColumns The list of column to unnest.
   * @param indexColumnName The name of the column on which the index will be stored.
   */
  private void ensureValidVectorConversion(
      final ISqlDataTable table,
      final SqlUnnestedVectorDataTable vectorTable,
      final List<UnnestedVectorColumn> unnestedVectorColumns,
      final String indexColumnName) {
    // Conversion must keep the table name, or existing references to the table would no longer
    // resolve.
    if (!table.getName().equals(vectorTable.getName())) {
      throw new IllegalArgumentException("Table and Vector table should have the same name");
    }

    // The index column and each unnested column must be free of joins. Here the error uses this
    // class's message template instead of the default one.
    this.checkFieldNotUsedInJoins(
        new StoreField(table.getName(), indexColumnName), FIELD_USED_IN_JOIN_ERROR);

    unnestedVectorColumns.stream()
        .map(UnnestedVectorColumn::getUnnestedColumnName)
        .forEach(
            unnestedColumnName ->
                this.checkFieldNotUsedInJoins(
                    new StoreField(table.getName(), unnestedColumnName), FIELD_USED_IN_JOIN_ERROR));
  }

  /**
   * Ensures that the described table in schema is a {@link SqlDataTable}.
   *
   * @param tableName The name of the table to ensure.
   */
  private SqlDataTable ensureTableIsSqlDataTable(final String tableName) {
    // ensureTableExists throws for an unknown name, so the type check only sees tables that exist.
    final IDataTable dataTable = this.ensureTableExists(tableName);

    if (dataTable instanceof SqlDataTable) {
      return (SqlDataTable) dataTable;
    }

    throw new IllegalArgumentException(
        "The table named: " + tableName + " is not a SqlDataTable. The requested operation is not possible. ");
  }

  /**
   * Validate that the join given supports all the requirements.
   *
   * <p>
   * See {@link SchemaValidationUtil#validateJoin} for more details.
   * </p>
   *
   * @param join The join to be created.
   */
  private void validateSqlJoin(
      final SqlJoin join
  ) {
    // The general join validation runs first, before the source and target tables are looked up by
    // name.
    SchemaValidationUtil.validateJoin(join, this.underlying.getTables());

    final ISqlDataTable sourceTable = this.underlying.getTables().get(join.getSourceTableName());
    final ISqlDataTable targetTable = this.underlying.getTables().get(join.getTargetTableName());

    // Both sides of every field mapping are checked, so a vector on either side rejects the join.
    for (final ITableJoin.FieldMapping mapping : join.getFieldMappings()) {
      this.checkFieldInJoinIsNotAVector(join, sourceTable.getField(mapping.getSourceField()));
      this.checkFieldInJoinIsNotAVector(join, targetTable.getField(mapping.getTargetField()));
    }
  }

  /**
   * Ensure that the field used in a join is not a vector field.
   *
   * @param join The join using the field.
   * @param field The field used in the join.
   */
  private void checkFieldInJoinIsNotAVector(final SqlJoin join, final ISqlFieldDescription field) {
    // Only multi-column vector fields are rejected here; other field kinds pass.
    if (field instanceof MultiColumnVectorSqlFieldDescription) {
      throw new SchemaValidationUtil.InvalidSchemaException(
          "Cannot use field "
              + field.getName()
              + " in join "
              + join.getName()
              + " as it is a vector.");
    }
  }

  protected void ensureAggregateTableDoesNotExist(final String aggregateTableName) {
	// Names are compared against aggregate tables in the current schema, which includes changes
	// made earlier by this updater.
	if (this.getCurrentSchema().getAggregateTables().stream().anyMatch(p -> p.getName().equals(aggregateTableName))) {
	  throw new IllegalArgumentException("There is already an aggregate table named " + aggregateTableName + " in schema.");
	}
  }

}
