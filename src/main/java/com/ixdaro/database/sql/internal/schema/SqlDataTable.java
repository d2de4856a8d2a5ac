package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.commons.internal.schema.SchemaHelper;
import com.ixdaro.database.sql.internal.schema.impl.FieldTransformationUtil;
import com.selsaren.fwk.services.NotFoundException;
import com.syvirel.fwk.IClone;
import com.syvirel.fwk.util.impl.QfsCollections;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Singular;

/**
 * Implementation of {@link ISqlDataTable}.
 */
@Getter
@EqualsAndHashCode
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@SuppressFBWarnings(
		value = "RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE",
		justification = "Generated code not considering all annotations"
)
public class SqlDataTable implements ISqlDataTable {

	private final String name;
	@NonNull
	private final List<ISqlFieldDescription> fields;
	@NonNull
	@Builder.Default
	private final List<String> keyFieldNames = List.of();
	private final IExternalTable externalTable;
	@Singular("clusteringField")
	private final Set<String> clusteringFields;

	/**
	 * @return the fields of the table wrapped as an unmodifiable list.
	 */
	@Override
	public List<ISqlFieldDescription> getFields() {
		return Collections.unmodifiableList(this.fields);
	}

	@Override
	public SqlDataTable clone() {
		// Deep copy: each field is cloned and keys copied, so the clone shares no mutable list
		// with this table; the clustering set is cleared first because the singular builder would
		// otherwise add to the entries copied by toBuilder.
		return this.toBuilder()
				.fields(this.fields.stream().map(IClone::clone).collect(Collectors.toUnmodifiableList()))
				.keyFieldNames(List.copyOf(this.keyFieldNames))
				.clearClusteringFields()
				.clusteringFields(Set.copyOf(this.clusteringFields))
				.build();
	}

	@Override
	public <R> R accept(final ISqlDataTableVisitor<R> visitor) {
		return visitor.visit(this);
	}

	/**
	 * @return the fields that table is clustered by
	 */
	@Override
	public List<String> getClusteringFields() {
		// Returns a fresh copy on each call, so callers cannot alter the table; the order follows
		// the set's iteration and is not guaranteed stable.
		return List.copyOf(this.clusteringFields);
	}

	@Override
	public String toString() {
		return SchemaHelper.toString(this);
	}

	/**
	 * Renames the table.
	 * <p>
	 * Fields are qualified with the new table name.
	 *
	 * @param tableName new table name
	 * @return a new Table instance with renamed entities
	 */
	public SqlDataTable rename(final String tableName) {
		// Only the name and the fields change; keys, clustering fields and the external table are
		// carried over unchanged by toBuilder.
		return this.toBuilder()
				.name(tableName)
				.fields(
						this.fields.stream()
								.map(f -> FieldTransformationUtil.renameFieldTable(f, tableName))
								.collect(Collectors.toUnmodifiableList())
				)
				.build();
	}

	/**
	 * Keeps only the selected fields of the table. The selected fields must all exist in the table definition and
	 * must include all the key fields.
	 *
	 * @param selectedFields fields to keep
	 * @return a new Table instance with corrected fields.
	 * @throws IllegalArgumentException if no field is selected, if a selected field does not exist or if a key field
	 *         is not selected
	 */
	public SqlDataTable selectFields(final Collection<String> selectedFields) {
		// An empty selection is rejected before any other check, so a table always keeps at least
		// one field.
		if (selectedFields.isEmpty()) {
			throw new IllegalArgumentException("Cannot remove all fields from table " + this.name);
		}
		// Names are compared exactly; every unknown name is reported together, for example
		// selecting [a, x] on fields [a, b] reports [x].
		final List<String> notTableFields = this.notTableFields(this.fields, selectedFields);
		if (!notTableFields.isEmpty()) {
			throw new IllegalArgumentException(
					"Cannot remove fields not existing in table " + this.name + ": " + notTableFields + "\n"
							+ "Existing fields are: " + this.fields
							.stream()
							.map(IDataTableField::getName)
							.collect(Collectors.toUnmodifiableList())
			);
		}
		// Key fields must survive the selection, otherwise the resulting table would name keys it
		// no longer holds.
		if (this.getKeyFieldNames().stream().anyMatch(Predicate.not(selectedFields::contains))) {
			throw new IllegalArgumentException("Cannot remove key fields from table " + this.name);
		}

		// Field order follows the table definition, not the order of the selection; duplicate
		// names in the selection keep one field.
		return this.toBuilder()
				.fields(
						this.fields.stream()
								.filter(field -> selectedFields.contains(field.getName()))
								.collect(Collectors.toUnmodifiableList())
				)
				.build();
	}

	/**
	 * Updates a field in the table. This updated field can have a different name. The name of the updated field must
	 * not already be used in the table.
	 *
	 * @param originalName original name of the field to update
	 * @param field        updated field
	 * @return a new Table instance with corrected fields.
	 */
	public SqlDataTable updateField(final String originalName, final ISqlFieldDescription field) {
		// Raises NotFoundException, not IllegalArgumentException, when the original field is
		// missing.
		if (!this.isTableField(this.fields, originalName)) {
			throw new NotFoundException("Cannot update non-existing field " + originalName + " in table " + this.name);
		}
		// Keeping the same name is allowed; only a rename onto another existing field is refused,
		// so names stay unique.
		if (!field.getName().equals(originalName) && this.isTableField(this.fields, field.getName())) {
			throw new IllegalArgumentException(
					"Updated field " + field.getName() + " has same name as an existing field in table " + this.name);
		}

		// The replacement keeps the position of the original field in the list.
		SqlDataTableBuilder builder = this.toBuilder().fields(
				this.fields.stream()
						.map(originalField -> originalField.getName().equals(originalName) ? field : originalField)
						.collect(Collectors.toUnmodifiableList())
		);

		// update keys and clustering
		if (!field.getName().equals(originalName)) {
			// Keys and clustering fields refer to fields by name, so a rename must be propagated
			// or they would point at a field that no longer exists.
			if (this.getKeyFieldNames().contains(originalName)) {
				builder = builder.keyFieldNames(this.keyFieldNames.stream()
						.map(keyName -> keyName.equals(originalName) ? field.getName() : keyName)
						.collect(Collectors.toUnmodifiableList()));
			}

			if (this.getClusteringFields().contains(originalName)) {
				// Cleared before re-adding because the singular builder accumulates values copied
				// from this table.
				builder = builder.clearClusteringFields()
						.clusteringFields(this.clusteringFields.stream()
								.map(fieldName -> fieldName.equals(originalName) ? field.getName() : fieldName)
								.collect(Collectors.toUnmodifiableList()));
			}
		}
		return builder.build();
	}

	/**
	 * Returns the requested names that match no field, in the order given.
	 */
	private List<String> notTableFields(
			final Collection<? extends ISqlFieldDescription> fields,
			final Collection<String> fieldNames
	) {
		final Set<String> existingNames = fields
				.stream()
				.map(IDataTableField::getName)
				.collect(Collectors.toUnmodifiableSet());
		return QfsCollections.filter(fieldNames, Predicate.not(existingNames::contains));
	}

	private boolean isTableField(
			final Collection<? extends ISqlFieldDescription> fields,
			final String fieldName
	) {
		final Set<String> existingNames = fields
				.stream()
				.map(IDataTableField::getName)
				.collect(Collectors.toUnmodifiableSet());
		return existingNames.contains(fieldName);
	}

	public static SqlDataTableBuilder builder() {
		return new SqlDataTableBuilder();
	}

	/**
	 * Clustering fields are only copied when present, since the singular builder adder cannot take
	 * null.
	 */
	public SqlDataTableBuilder toBuilder() {
		final SqlDataTableBuilder builder = builder()
				.name(this.name)
				.fields(this.fields)
				.keyFieldNames(this.keyFieldNames)
				.externalTable(this.externalTable);
		if (this.clusteringFields != null) {
			builder.clusteringFields(this.clusteringFields);
		}
		return builder;
	}
}
