package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.commons.internal.schema.SchemaHelper;
import com.ixdaro.database.commons.internal.schema.UnnestedVectorColumn;
import com.ixdaro.database.sql.internal.schema.IExternalTable;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlDataTableVisitor;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.fwk.services.NotFoundException;
import com.syvirel.fwk.IClone;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Specialized SQL data table that represents a vector table. A vector table has a specific index
 * column that will be used to unnest vector column.
 */
@Value
@NonFinal
@Builder(toBuilder = true)
public class SqlUnnestedVectorDataTable implements ISqlDataTable {

	String name;
	List<String> keyFieldNames;
	IExternalTable externalTable;
	List<ISqlFieldDescription> fields;
	ISingleColumnFieldDescription indexColumn;
	Collection<ISingleColumnFieldDescription> unnestedColumns;

	/**
	 * Converts a {@link ISqlDataTable sql data table} to an {@link SqlUnnestedVectorDataTable
	 * unnested vector data table}.
	 *
	 * <p>The requirement to convert a table to a vector table are:
	 *
	 * <ul>
	 *   <li>{@link #unnestedColumns Vector columns} must be part of the {@link
	 *       ISqlDataTable#getFields() existing fields}, but <b>not a key field</b>;
	 *   <li>{@link #indexColumn Index columns} must be part of the {@link
	 *       ISqlDataTable#getFields() existing fields} and a <b>key field</b>;
	 *   <li>All other table fields must be <b>key fields</b>;
	 * </ul>
	 *
	 * @param table The base table.
	 * @param vectorColumns The vector columns.
	 * @param indexColumnName The index column name.
	 * @return The converted unnested vector table.
	 */
	public static SqlUnnestedVectorDataTable convertToVectorTable(
			final ISqlDataTable table,
			final List<UnnestedVectorColumn> vectorColumns,
			final String indexColumnName) {
		// Validation runs before any field lookup, so a missing or key vector column fails with an
		// IllegalArgumentException instead of failing later in getField or the cast in
		// buildUnnestedVectorColumn.
		validateContent(table, indexColumnName, vectorColumns);

		// get non vector fields in a stable way
		final List<String> vectorColumnsNames =
				vectorColumns.stream()
						.map(UnnestedVectorColumn::getUnnestedColumnName)
						.collect(Collectors.toUnmodifiableList());
		// Every field that is neither the index nor a vector column becomes a key, sorted by name
		// so the key order does not depend on the field order of the source table.
		final List<String> forcedKeyFields =
				table.getFieldNames().stream()
						.filter(Predicate.not(indexColumnName::equals))
						.filter(Predicate.not(vectorColumnsNames::contains))
						.sorted()
						.collect(Collectors.toUnmodifiableList());
		// Check for key fields consistency
		final List<String> forcedKeyFieldsSorted =
				forcedKeyFields.stream().sorted().collect(Collectors.toUnmodifiableList());
		// The index column is left out because it is dropped from the fields of the new table; an
		// empty key list means the user set no keys, and then the forced keys are accepted as they
		// are.
		final List<String> userDefinedKeyFieldsSorted =
				table.getKeyFieldNames().stream()
						.filter(fieldName -> !fieldName.equals(indexColumnName))
						.sorted()
						.collect(Collectors.toUnmodifiableList());
		// Example: fields a, b, idx, v with keys idx and a gives forced keys [a, b] and user keys
		// [a], so the conversion fails; with keys idx, a, b or with no keys it succeeds.
		if (!userDefinedKeyFieldsSorted.isEmpty()
				&& !forcedKeyFieldsSorted.equals(userDefinedKeyFieldsSorted)) {
			throw new IllegalArgumentException(
					"All non-vector fields must be key fields in a unnested vector table: \n"
							+ "\tNon-vector fields are: "
							+ forcedKeyFieldsSorted
							+ "\n"
							+ "\tUser defined key fields are: "
							+ userDefinedKeyFieldsSorted);
		}

		// The key field names never include the index column, while the index and the unnested
		// columns keep their original single-column descriptions from the source table.
		return SqlUnnestedVectorDataTable.builder()
				.name(table.getName())
				.keyFieldNames(forcedKeyFields)
				.fields(addVectorColumns(table, vectorColumns, indexColumnName))
				.externalTable(table.getExternalTable())
				.indexColumn(ensureNotVectorized(table.getField(indexColumnName)))
				.unnestedColumns(
						vectorColumns.stream()
								.map(UnnestedVectorColumn::getUnnestedColumnName)
								.map(name -> ensureNotVectorized(table.getField(name)))
								.collect(Collectors.toUnmodifiableList()))
				.build();
	}

	/**
	 * Rename the table.
	 *
	 * <p>The table name of all fields will be updated with the new table name.
	 *
	 * @param tableName the new table name.
	 * @return a new instance of the vector table, with the new table name.
	 */
	public SqlUnnestedVectorDataTable rename(final String tableName) {
		// Only the fields are renamed; the index column and the unnested columns keep the old
		// table name in their descriptions.
		return this.toBuilder()
				.name(tableName)
				.fields(
						fields.stream()
								.map(field -> FieldTransformationUtil.renameFieldTable(field, tableName))
								.collect(Collectors.toUnmodifiableList()))
				.build();
	}

	/**
	 * This operation will check that:
	 *
	 * <ul>
	 *   <li>Not all the fields have been removed;
	 *   <li>All the given field names exist in this table;
	 *   <li>All key fields are selected;
	 *   <li>There remains vector fields;
	 * </ul>
	 *
	 * @param selectedFields the field to keep in the table.
	 * @return A new table containing the selected field.
	 * @throws IllegalArgumentException if one of the filed is not valid.
	 */
	public SqlUnnestedVectorDataTable selectFields(final Collection<String> selectedFields) {
		if (selectedFields.isEmpty()) {
			throw new IllegalArgumentException("Cannot remove all fields from table " + name);
		}
		// Checked before the key rule so that an unknown name is reported as missing rather than
		// as a removed key.
		if (!areTableFields(fields, selectedFields)) {
			throw new IllegalArgumentException("Cannot remove fields not existing in table " + name);
		}
		if (this.getKeyFieldNames().stream().anyMatch(Predicate.not(selectedFields::contains))) {
			throw new IllegalArgumentException("Cannot remove key fields from table " + name);
		}
		// The unnested columns are narrowed through the selected vector fields, whose target names
		// may differ from the names of their source columns.
		final Set<String> selectedSourceNames =
				getVectorColumns().stream()
						.filter(field -> selectedFields.contains(field.getName()))
						.map(field -> field.getUnnestedColumn().getName())
						.collect(Collectors.toUnmodifiableSet());
		final List<ISingleColumnFieldDescription> vectorColumns =
				unnestedColumns.stream()
						.filter(field -> selectedSourceNames.contains(field.getName()))
						.collect(Collectors.toUnmodifiableList());
		// At least one selected unnested column must remain, since a vector table without one has
		// nothing to unnest.
		if (vectorColumns.isEmpty()) {
			throw new IllegalArgumentException(
					"It is considered an error to remove all vector fields from a vector table. Table is "
							+ name);
		}

		// The index column is kept even when it is not in the selection, because it is not among
		// the fields.
		return this.toBuilder()
				.fields(
						fields.stream()
								.filter(field -> selectedFields.contains(field.getName()))
								.collect(Collectors.toUnmodifiableList()))
				.unnestedColumns(vectorColumns)
				.build();
	}

	/**
	 * Updates the field in the table. A vector field can't be updated.
	 *
	 * @param originalName The original name of the field.
	 * @param field the new representation of the field.
	 * @return A new table resulting from the change.
	 */
	public SqlUnnestedVectorDataTable updateField(
			final String originalName, final ISqlFieldDescription field) {
		if (!areTableFields(fields, List.of(originalName))) {
			throw new NotFoundException(
					"Cannot update non-existing field " + originalName + " in table " + name);
		}
		// Renaming onto the name of another field would leave two fields with one name.
		if (!field.getName().equals(originalName) && areTableFields(fields, List.of(field.getName()))) {
			throw new IllegalArgumentException(
					"Updated field "
							+ field.getName()
							+ " has same name as an existing field in table "
							+ name);
		}
		// Only fields built as unnested vector columns are refused; the check uses the original
		// name, so a vector field cannot be replaced by a plain one either.
		if (areTableFields(getVectorColumns(), List.of(originalName))) {
			throw new IllegalArgumentException(
					"Updated field "
							+ field.getName()
							+ " can not be a vector. Please update the table "
							+ name
							+ " before vectorizing it.");
		}

		SqlUnnestedVectorDataTableBuilder builder =
				this.toBuilder()
						.fields(
								fields.stream()
										.map(
												originalField ->
														originalField.getName().equals(originalName) ? field : originalField)
										.collect(Collectors.toUnmodifiableList()));
		// Keys hold names, so a renamed key field must be renamed in the key list too, in the same
		// position.
		if (!field.getName().equals(originalName) && getKeyFieldNames().contains(originalName)) {
			builder =
					builder.keyFieldNames(
							keyFieldNames.stream()
									.map(keyName -> keyName.equals(originalName) ? field.getName() : keyName)
									.collect(Collectors.toUnmodifiableList()));
		}
		return builder.build();
	}

	/**
	 * @return the vector fields.
	 */
	public List<UnnestedVectorColumnFieldDescription> getVectorColumns() {
		return StreamUtil.filter(this.getFields(), UnnestedVectorColumnFieldDescription.class)
				.collect(Collectors.toUnmodifiableList());
	}

	/**
	 * @return true if the all field names are field of the table.
	 */
	private boolean areTableFields(
			final Collection<? extends ISqlFieldDescription> fields, final Collection<String> fieldNames) {
		// Duplicates and order in either collection do not matter; an empty name list always
		// yields true.
		final Set<String> existingNames =
				fields.stream().map(IDataTableField::getName).collect(Collectors.toUnmodifiableSet());
		return existingNames.containsAll(fieldNames);
	}

	/**
	 * Check that the field is a {@link ISingleColumnFieldDescription simple field}. Otherwise this
	 * methods throws an {@link UnsupportedOperationException}.
	 *
	 * @param field the field to check.
	 * @return The field casted to {@link ISingleColumnFieldDescription} if not vectorized.
	 */
	private static ISingleColumnFieldDescription ensureNotVectorized(ISqlFieldDescription field) {
		// A field made of several columns cannot be unnested, so only single-column fields are
		// accepted here.
		if (field instanceof ISingleColumnFieldDescription) {
			return (ISingleColumnFieldDescription) field;
		} else {
			throw new UnsupportedOperationException(
					"Cannot used vectorized multi-column field in unnested vector table.");
		}
	}

	/**
	 * Check if the table can be converted to an unnested vector table.
	 *
	 * @param table The base table.
	 * @param indexColumnName The index columns.
	 * @param vectorColumns The vectorized columns.
	 * @throws IllegalArgumentException if the table is already a vector table.
	 * @throws IllegalArgumentException If the vectorized column is part of the key fields.
	 * @throws IllegalArgumentException If the vectorized column is not part of the table fields.
	 * @throws IllegalArgumentException If the index column is not part of the key fields.
	 * @throws IllegalArgumentException If the index column is not part of the table fields.
	 * @see #convertToVectorTable(ISqlDataTable, List, String) for more details.
	 */
	private static void validateContent(
			final ISqlDataTable table,
			final String indexColumnName,
			final List<UnnestedVectorColumn> vectorColumns) {
		// Converting twice would unnest columns that are already vector fields.
		if (table instanceof SqlUnnestedVectorDataTable) {
			throw new IllegalArgumentException(
					"The table " + table.getName() + " is already defined as a vector table");
		}
		// Duplicated source names would make the map built in addVectorColumns throw, so they are
		// rejected here first with a clearer message.
		checkDuplicatedUnderlyingFields(vectorColumns);
		// Two vector fields with the same target name would produce two fields with one name.
		checkDuplicatedColumnNames(vectorColumns);
		vectorColumns.forEach(column -> validateVectorColumn(table, column));
		validateIndexColumn(table, indexColumnName);
	}

	/**
	 * Check if the given target columns have duplicates.
	 *
	 * @param vectorColumns the target column names.
	 * @throws IllegalArgumentException If there are duplicates.
	 */
	private static void checkDuplicatedColumnNames(final List<UnnestedVectorColumn> vectorColumns) {
		if (hasDuplicates(vectorColumns, UnnestedVectorColumn::getTargetName)) {
			throw new IllegalArgumentException(
					"The target columns names " + vectorColumns + " can not contain duplicates");
		}
	}

	/**
	 * Checks that the given unnested columns names have not duplicates.
	 *
	 * @param vectorColumns The vector fields to check.
	 * @throws IllegalArgumentException If there are duplicates.
	 */
	private static void checkDuplicatedUnderlyingFields(final List<UnnestedVectorColumn> vectorColumns) {
		if (hasDuplicates(vectorColumns, UnnestedVectorColumn::getUnnestedColumnName)) {
			throw new IllegalArgumentException(
					"The unnested columns names " + vectorColumns + " can not contain duplicates");
		}
	}

	/**
	 * Check if any duplicate value is present in the given values.
	 *
	 * @param values The values to check for duplicates.
	 * @param attributeGetter The method to extract the attribute to check for duplication.
	 * @param <T> The type of the values.
	 * @param <R> The type of the attribute.
	 * @return True if there is at least one duplicate, false otherwise.
	 */
	private static <T, R> boolean hasDuplicates(Collection<T> values, Function<T, R> attributeGetter) {
		// Zero or one value cannot hold a duplicate, so the stream is skipped.
		if (values.size() <= 1) {
			return false;
		}
		// Example: target names x, y, x give 2 distinct values out of 3, so the result is true.
		final long uniqueCount = values.stream().map(attributeGetter).distinct().count();
		return uniqueCount != values.size();
	}

	/**
	 * Check that the given vectorized column can be a part of a vector table.
	 *
	 * @param table The table to vectorize.
	 * @param vectorColumn The column to vectorize.
	 * @throws IllegalArgumentException If the vectorized column is part of the key fields.
	 * @throws IllegalArgumentException If the vectorized column is not part of the table fields.
	 */
	private static void validateVectorColumn(
			final ISqlDataTable table, final UnnestedVectorColumn vectorColumn) {
		final String unnestedColumnName = vectorColumn.getUnnestedColumnName();
		final Collection<String> keys = table.getKeyFieldNames();
		// A vector column holds many values per row and cannot identify a row, so it is not
		// allowed as a key.
		if (keys.contains(unnestedColumnName)) {
			throw new IllegalArgumentException(
					"The vectorized column " + unnestedColumnName + " cannot be part of the key fields.");
		}
		final List<String> names =
				table.getFields().stream()
						.map(IDataTableField::getName)
						.collect(Collectors.toUnmodifiableList());
		if (!names.contains(unnestedColumnName)) {
			throw new IllegalArgumentException(
					"The vectorized column "
							+ unnestedColumnName
							+ " must be part the fields."
							+ " Available fields: "
							+ names);
		}
	}

	/**
	 * Check that the given index column can be a part of a vector table.
	 *
	 * @param table The table to vectorize.
	 * @param indexColumnName The index column name.
	 * @throws IllegalArgumentException If the index column is not part of the key fields.
	 * @throws IllegalArgumentException If the index column is not part of the table fields.
	 */
	private static void validateIndexColumn(final ISqlDataTable table, final String indexColumnName) {
		final Collection<String> keys = table.getKeyFieldNames();
		// A table without keys skips this rule; otherwise the index must be a key because it tells
		// the unnested rows apart.
		if (!keys.isEmpty() && !keys.contains(indexColumnName)) {
			throw new IllegalArgumentException(
					"The index column "
							+ indexColumnName
							+ " must be part of the key fields."
							+ " Key fields: "
							+ keys);
		}
		final List<String> names =
				table.getFields().stream()
						.map(IDataTableField::getName)
						.collect(Collectors.toUnmodifiableList());
		if (!names.contains(indexColumnName)) {
			throw new IllegalArgumentException(
					"The index column " + indexColumnName + " must be part the fields.");
		}
	}

	/**
	 * @param table the table containing the fields.
	 * @param vectorColumns the target column names.
	 * @param indexColumnName the name of the index column in the table.
	 * @return the list of fields including the vector columns, but without the index column field.
	 */
	private static List<ISqlFieldDescription> addVectorColumns(
			final ISqlDataTable table,
			final List<UnnestedVectorColumn> vectorColumns,
			final String indexColumnName) {
		// indexed by unnested column name
		final Map<String, UnnestedVectorColumn> columnByUnnestedName =
				vectorColumns.stream()
						.collect(
								Collectors.toMap(UnnestedVectorColumn::getUnnestedColumnName, Function.identity()));

		// The source field order is kept; each vector source field is replaced in place by its
		// array field under the target name, and the index field is removed.
		return table.getFields().stream()
				.filter(f -> !f.getName().equals(indexColumnName))
				.map(
						f -> {
							// A missing entry means the field is not vectorized and is kept as it
							// is.
							final UnnestedVectorColumn column = columnByUnnestedName.get(f.getName());
							if (null == column) {
								return f;
							} else {
								return buildUnnestedVectorColumn(table, column);
							}
						})
				.collect(Collectors.toList());
	}

	/**
	 * Build the field description corresponding to the given vectorized column.
	 *
	 * @param table the table that contains the fields to vectorize.
	 * @param vectorColumn the field description of the new vectorized column.
	 * @return the field description corresponding to the vectorized column.
	 */
	private static UnnestedVectorColumnFieldDescription buildUnnestedVectorColumn(
			final ISqlDataTable table, final UnnestedVectorColumn vectorColumn) {
		final String unnestedColumnName = vectorColumn.getUnnestedColumnName();
		// The cast depends on validateContent having run first, and ensureNotVectorized later
		// checks the same field again.
		final ISingleColumnFieldDescription unnestedField =
				(ISingleColumnFieldDescription) table.getField(unnestedColumnName);
		// The vector field has the array form of the scalar column type, one element per unnested
		// row.
		final IFieldType arrayType = FieldType.toArray(unnestedField.getType());
		return UnnestedVectorColumnFieldDescription.builder()
				.name(vectorColumn.getTargetName())
				.tableName(table.getName())
				.type(arrayType)
				.unnestedColumn(unnestedField)
				.build();
	}

	@Override
	public ISqlDataTable clone() {
		// Fields and the index column are cloned; the unnested column descriptions are copied into
		// a new list but not cloned.
		return this.toBuilder()
				.keyFieldNames(List.copyOf(keyFieldNames))
				.fields(fields.stream().map(IClone::clone).collect(Collectors.toUnmodifiableList()))
				.indexColumn(indexColumn.clone())
				.unnestedColumns(unnestedColumns.stream().collect(Collectors.toUnmodifiableList()))
				.build();
	}

	@Override
	public <R> R accept(ISqlDataTableVisitor<R> visitor) {
		return visitor.visit(this);
	}

	/**
	 * Vector table does not support clustering fields.
	 *
	 * @return Empty list.
	 */
	@Override
	public List<String> getClusteringFields() {
		// Always empty, and setClusteringFields in TableTransformationUtil refuses vector tables.
		return List.of();
	}

	@Override
	public String toString() {
		return SchemaHelper.toString(this);
	}
}
