package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.sql.api.schema.SqlJoin;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescriptionVisitor;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.ixdaro.util.function.TriFunction;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.store.Types;
import com.selsaren.util.impl.QfsLists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Utility class that helps transforming {@link SqlDataSchema}.
 *
 */
public class SchemaTransformationUtil {

	private SchemaTransformationUtil() {}

	/**
	 * This interface is similar to UnaryOperator<SqlDataSchema>
	 *
	 */
	@FunctionalInterface
	public interface ISqlSchemaTransformer extends UnaryOperator<SqlDataSchema> {

		@Override
		SqlDataSchema apply(final SqlDataSchema schema);
	}

	/**
	 * Used to combine ISqlSchemaTransformer.
	 *
	 * @param transformers transformers to apply
	 * @param initialSchema the schema to transform
	 * @return the new schema
	 */
	public static SqlDataSchema applyTransformers(final List<? extends ISqlSchemaTransformer> transformers, final SqlDataSchema initialSchema) {
		// Transformers run in list order, each one seeing the schema returned by the one before
		// it; with an empty list the initial schema is returned unchanged.
		SqlDataSchema currentSchema = initialSchema;
		for (final ISqlSchemaTransformer transformer : transformers) {
			// Order matters: a transformer that edits a table must come after the one that adds
			// it, or it will not find the table.
			currentSchema = transformer.apply(currentSchema);
		}
		return currentSchema;
	}

	/**
	 * Change the types of the {@link SqlDataTable}'s fields.
	 *
	 * @param sqlDataTable the table to update
	 * @param typeOverrides
	 *          The changes to apply. Key is the field names, value is the new {@link FieldType}.
	 * @return the updated {@link SqlDataTable}
	 */
	public static SqlDataTable changeFieldTypes(final SqlDataTable sqlDataTable, final Map<String, IFieldType> typeOverrides) {
		// Only fields whose name is a key in typeOverrides change type; every other field is kept
		// as it is, and override keys matching no field are ignored.
		final List<ISqlFieldDescription> fieldsWithCorrectTypes = sqlDataTable.getFields()
				.stream()
				.map(field -> {
					if (typeOverrides.containsKey(field.getName())) {
						// The three handlers cover the three field description kinds, so each
						// keeps its own builder and only its type is replaced.
						return ISqlFieldDescriptionVisitor.switchOnType(field,
                                singleColumnFieldDescription -> singleColumnFieldDescription.toBuilder().type(typeOverrides.get(field.getName())).build(),
                                multiColumnVectorSqlFieldDescription -> multiColumnVectorSqlFieldDescription.toBuilder().type(typeOverrides.get(field.getName())).build(),
                                unnestedVectorColumnFieldDescription -> unnestedVectorColumnFieldDescription.toBuilder().type(typeOverrides.get(field.getName())).build());
					} else {
						return field;
					}
				})
				.collect(Collectors.toUnmodifiableList());
		// The field list is unmodifiable, and the table is rebuilt rather than changed in place.
		return sqlDataTable.toBuilder().fields(fieldsWithCorrectTypes).build();
	}

	/**
	 * Abstract {@link ISqlSchemaTransformer} that manages the process of updating a {@link
	 * SqlDataTable} thanks to the function {@link #transform(ISqlDataTable)}.
	 *
	 */
	protected static abstract class ASqlTableTransformer implements ISqlSchemaTransformer {

		/** The name of the table to transform. */
		protected final String tableName;

		@Override
		public SqlDataSchema apply(final SqlDataSchema schema) {
			// Tables are matched by exact name; if none matches, the tables are carried over
			// unchanged and no error is raised.
			final Collection<ISqlDataTable> previousTables = schema.getTables().values();
			final List<ISqlDataTable> tables = QfsLists.replace(
					previousTables,
					table -> table.getName().equals(this.tableName),
					this::transform);

			// The schema is rebuilt from the new table list, so the transformer produces a new
			// schema value instead of editing the input.
			return schema.toBuilder().tables(tables).build();
		}

		/**
		 * Transform the table.
		 *
		 * @param table The table to transform.
		 * @return The updated table.
		 */
		protected abstract ISqlDataTable transform(final ISqlDataTable table);

		public ASqlTableTransformer(final String tableName) {
			this.tableName = tableName;
		}
	}

	/**
	 * {@link ISqlSchemaTransformer} that adds a table.
	 *
	 */
	public static class TableAdder implements ISqlSchemaTransformer {

		/** The table to add. */
		private final ISqlDataTable table;

		@Override
		public SqlDataSchema apply(final SqlDataSchema schema) {
			// The table is appended without checking for an existing table of the same name; how a
			// clash is handled is up to the schema builder.
			final List<ISqlDataTable> tables = new ArrayList<>(schema.getTables().values());
			tables.add(this.table);
			return schema.toBuilder().tables(tables).build();
		}

		public TableAdder(final ISqlDataTable table) {
			this.table = table;
		}
	}

	/**
	 * {@link ISqlSchemaTransformer} that updates a table.
	 *
	 */
	public static class TableUpdater implements ISqlSchemaTransformer {

		/** The table to update. */
		private final ISqlDataTable oldTable;
		/** The updated table. */
		private final ISqlDataTable newTable;

		@Override
		public SqlDataSchema apply(final SqlDataSchema schema) {
			// The table is removed from the map that getTables returns, and the rebuilt list is
			// taken from that same map.
			final Map<String, ISqlDataTable> tableMap = schema.getTables();
			// Removal is by the old table's name, so newTable may use a different name; if no
			// table has that name, newTable is simply added.
			tableMap.remove(this.oldTable.getName());
			final List<ISqlDataTable> tables = new ArrayList<>(tableMap.values());
			tables.add(this.newTable);
			return schema.toBuilder().tables(tables).build();
		}

		public TableUpdater(final ISqlDataTable oldTable, final ISqlDataTable newTable) {
			this.oldTable = oldTable;
			this.newTable = newTable;
		}
	}

	/**
	 * {@link ISqlSchemaTransformer} that removes a table from a {@link SqlDataSchema}.
	 *
	 */
	public static class TableRemover implements ISqlSchemaTransformer {

		/** This table to remove. */
		private final String tableName;

		@Override
		public SqlDataSchema apply(final SqlDataSchema schema) {
			// A copy is made before removing, so the input schema's map is not touched; a missing
			// name leaves the tables unchanged.
			final Map<String, ISqlDataTable> tables = new HashMap<>(schema.getTables());
			tables.remove(tableName);
			return schema.toBuilder().tables(tables.values()).build();
		}

		public TableRemover(final String tableName) {
			this.tableName = tableName;
		}

	}

	/**
	 * {@link ISqlSchemaTransformer} that adds a join to a {@link SqlDataSchema}.
	 *
	 */
	public static class JoinAdder implements ISqlSchemaTransformer {

		/** The join to add. */
		private final SqlJoin join;

		@Override
		public SqlDataSchema apply(final SqlDataSchema schema) {
			// Joins are appended without a name check, so adding a join twice gives two entries.
			final List<SqlJoin> joins = new ArrayList<>(schema.getJoins());
			joins.add(this.join);
			return schema.toBuilder().joins(joins).build();
		}

		public JoinAdder(final SqlJoin join) {
			this.join = join;
		}
	}

	/**
	 * {@link ISqlSchemaTransformer} that removes a join from a {@link SqlDataSchema}.
	 *
	 */
	public static class JoinRemover implements ISqlSchemaTransformer {

		/**
		 * The name of the join to remove.
		 */
		private final String joinName;

		@Override
		public SqlDataSchema apply(final SqlDataSchema schema) {
			// Every join whose name equals joinName is dropped, not only the first one; if none
			// matches, the join list is unchanged.
			final List<SqlJoin> newJoins = schema.getJoins()
					.stream()
					.filter(join -> !join.getName().equals(joinName))
					.collect(Collectors.toUnmodifiableList());
			return schema.toBuilder().joins(newJoins).build();
		}

		public JoinRemover(final String joinName) {
			this.joinName = joinName;
		}
	}

	/**
	 * {@link ISqlSchemaTransformer} that adds an {@link InternalAggregateTable} to a {@link SqlDataSchema}.
	 *
	 */
	public static class AggregateTableAdder implements ISqlSchemaTransformer {

		/** The aggregate table to add. */
		private final InternalAggregateTable aggregateTable;

		@Override
		public SqlDataSchema apply(final SqlDataSchema schema) {
			final List<InternalAggregateTable> aggregateTables = new ArrayList<>(schema.getAggregateTables());
			aggregateTables.add(this.aggregateTable);
			return schema.toBuilder().aggregateTables(aggregateTables).build();
		}

		public AggregateTableAdder(final InternalAggregateTable aggregateTable) {
			this.aggregateTable = aggregateTable;
		}

	}

	/**
	 * {@link ISqlSchemaTransformer} that clears (removes all of) the {@link InternalAggregateTable}s from
	 * a {@link SqlDataSchema}.
	 *
	 */
	public static class AggregateTableClearer implements ISqlSchemaTransformer {

		@Override
		public SqlDataSchema apply(final SqlDataSchema schema) {
			return schema.toBuilder().aggregateTables(List.of()).build();
		}

	}

	/**
	 * {@link ISqlSchemaTransformer} that removes specific {@link InternalAggregateTable}s from a
	 * {@link SqlDataSchema}.
	 *
	 */
	public static class AggregateTableRemover implements ISqlSchemaTransformer {

		/** The aggregate tables to remove. */
		private final Collection<String> aggregateTablesToRemove;

		@Override
		public SqlDataSchema apply(final SqlDataSchema schema) {
			// Aggregate tables are matched by name against the collection, so one call can remove
			// several and unknown names are ignored.
			final List<InternalAggregateTable> aggregateTables = schema.getAggregateTables()
					.stream()
					.filter(p -> !this.aggregateTablesToRemove.contains(p.getName()))
					.collect(Collectors.toUnmodifiableList());
			return schema.toBuilder().aggregateTables(aggregateTables).build();
		}

		public AggregateTableRemover(final Collection<String> aggregateTablesToRemove) {
			this.aggregateTablesToRemove = aggregateTablesToRemove;
		}

	}

	/**
	 * {@link ISqlSchemaTransformer} that sets the {@link InternalAggregateTable}s of a {@link
	 * SqlDataSchema}.
	 *
	 */
	public static class AggregateTableSetter implements ISqlSchemaTransformer {

		/** The updated aggregate tables. */
		private final List<InternalAggregateTable> aggregateTables;

		@Override
		public SqlDataSchema apply(final SqlDataSchema schema) {
			// The list is copied at apply time, so later changes to the list passed in only affect
			// schemas built by later calls.
			return schema.toBuilder().aggregateTables(List.copyOf(this.aggregateTables)).build();
		}

		public AggregateTableSetter(final List<InternalAggregateTable> aggregateTables) {
			this.aggregateTables = aggregateTables;
		}

	}

	/**
	 * {@link ISqlSchemaTransformer} that adds a field to a {@link SqlDataTable}.
	 *
	 */
	public static class FieldAdder extends ASqlTableTransformer {

		/** The field to add. */
		private final ISqlFieldDescription field;

		/**
		 * The function to apply when creating the updated table based on the added table and the new
		 * list of field.
		 */
		private final BiFunction<ISqlDataTable, List<ISqlFieldDescription>, ISqlDataTable> tableUpdater;

		/**
		 * @param field The field to add.
		 * @param tableUpdater The function to apply when creating the updated table based on the added table and the new
		 *          list of field.
		 */
		public FieldAdder(
				final ISqlFieldDescription field,
				final BiFunction<ISqlDataTable, List<ISqlFieldDescription>, ISqlDataTable> tableUpdater) {
			// The target table is the one named by the field's own table name, so the field has to
			// name the table it is added to.
			super(field.getTableName());
			this.field = field;
			this.tableUpdater = tableUpdater;
		}

		@Override
		protected ISqlDataTable transform(final ISqlDataTable table) {
			final List<ISqlFieldDescription> fields = new ArrayList<>(table.getFields());
			// The new field goes last; the caller's tableUpdater builds the result table from the
			// original table and this list.
			fields.add(this.field);
			return this.tableUpdater.apply(table, fields);
		}
	}

	/**
	 * {@link ISqlSchemaTransformer} that removes a field to a {@link SqlDataTable}.
	 *
	 */
	public static class FieldRemover extends ASqlTableTransformer {

		/** The field to remove. */
		private final StoreField field;

		/**
		 * The function to apply when creating the updated table based on the added table and the new
		 * list of field.
		 */
		private final TriFunction<ISqlDataTable, List<ISqlFieldDescription>, List<String>, ISqlDataTable> tableUpdater;

		/**
		 * @param field The field to remove.
		 * @param tableUpdater The function to apply when creating the updated table based on the removed table and the
		 *          new list of fields.
		 */
		public FieldRemover(
				final StoreField field,
				final TriFunction<ISqlDataTable, List<ISqlFieldDescription>, List<String>, ISqlDataTable> tableUpdater) {
			// The table is chosen by the store name of the StoreField.
			super(field.getStore());
			this.field = field;
			this.tableUpdater = tableUpdater;
		}

		@Override
		protected ISqlDataTable transform(final ISqlDataTable table) {
			// The field is dropped both from the field list and from the key field names, so the
			// table is never left with a key that has no field.
			final List<ISqlFieldDescription> fields = QfsLists.filter(
					table.getFields(),
					f -> !f.getName().equals(this.field.getName()));
			final List<String> keyFields = QfsLists.filter(table.getKeyFieldNames(), f -> !f.equals(this.field.getName()));
			return this.tableUpdater.apply(table, fields, keyFields);
		}
	}

	/**
	 * {@link UnaryOperator<ISqlFieldDescription>} that changes the {@link IFieldType} of a {@link
	 * ISqlFieldDescription}.
	 *
	 */
	public static class FieldTypeChanger implements UnaryOperator<ISqlFieldDescription> {

		/**
		 * The function that applies to the previous {@link IFieldType} to create the new {@link
		 * IFieldType}.
		 */
		protected final UnaryOperator<IFieldType> typeTransformer;

		/**
		 * Derived type: the data type is made non-nullable and the data class is kept, and the
		 * given value becomes the default.
		 */
		public FieldTypeChanger(final Object defaultValue) {
			this(prev -> FieldType.of(
					Types.setNonNullable(prev.getDataType()),
					prev.getDataClass(),
					defaultValue));
		}

		public FieldTypeChanger(final UnaryOperator<IFieldType> typeTransformer) {
			super();
			this.typeTransformer = typeTransformer;
		}

		@Override
		public ISqlFieldDescription apply(final ISqlFieldDescription field) {
			// The type transformer runs once, and its result is put on whichever description kind
			// the field is.
			final IFieldType newType = this.typeTransformer.apply(field.getType());
			return ISqlFieldDescriptionVisitor.switchOnType(field,
                    d -> d.toBuilder().type(newType).build(),
                    d -> d.toBuilder().type(newType).build(),
                    d -> d.toBuilder().type(newType).build());
		}

	}

	/**
	 * {@link ISqlSchemaTransformer} that updates a field of a {@link SqlDataTable}.
	 *
	 */
	public static class FieldUpdater implements ISqlSchemaTransformer {

		/**
		 * The {@link UnaryOperator<ISqlFieldDescription>} used to update fields.
		 */
		private final Map<StoreField, UnaryOperator<ISqlFieldDescription>> fieldTransformers;

		/** The function that creates an updated table based on an existing table and a list of field. */
		private final BiFunction<ISqlDataTable, List<ISqlFieldDescription>, ISqlDataTable> tableUpdater;

		/**
		 * @param field The field to transform
		 * @param fieldTransformer The {@link UnaryOperator<ISqlFieldDescription>} to apply on the field
		 * @param tableUpdater The function that creates an updated table based on an existing table
		 *          and a list of field.
		 */
		public static FieldUpdater singleFieldUpdate(
				final StoreField field,
				final UnaryOperator<ISqlFieldDescription> fieldTransformer,
				final BiFunction<ISqlDataTable, List<ISqlFieldDescription>, ISqlDataTable> tableUpdater) {
			return new FieldUpdater(Map.of(field, fieldTransformer), tableUpdater);
		}

		@Override
		public SqlDataSchema apply(final SqlDataSchema schema) {
			final List<ISqlDataTable> tables = new ArrayList<>(schema.getTables().values());
			// Each map entry is applied in turn to the result of the one before it, so several
			// fields of the same table are all changed. The reduction is sequential only.
			final List<ISqlDataTable> newTables = this.fieldTransformers.entrySet().stream()
					.reduce(
							tables,
							(t, entry) -> this.transformField(t, entry.getKey(), entry.getValue()),
							StreamUtil.noParallelReduction());
			return schema.toBuilder().tables(newTables).build();
		}

		/**
		 * Transform a {@link ISqlFieldDescription} using the provided {@code fieldTransformer}.
		 *
		 * @param tables The tables containing the field to transform.
		 * @param field The field to transform.
		 * @param fieldTransformer The transformation to apply.
		 * @return A list with the updated table.
		 */
		private List<ISqlDataTable> transformField(
				final Collection<ISqlDataTable> tables,
				final StoreField field,
				final UnaryOperator<ISqlFieldDescription> fieldTransformer) {

			// Only the table whose name equals the field's store is rebuilt; if no table matches,
			// nothing changes.
			return QfsLists.replace(
					tables,
					t -> t.getName().equals(field.getStore()),
					table -> this.transformFieldInTable(table, field, fieldTransformer));
		}

		/**
		 * Transform a {@link ISqlFieldDescription} using the provided {@code fieldTransformer}.
		 *
		 * @param table The table containing the field to transform.
		 * @param field The field to transform.
		 * @param fieldTransformer The transformation to apply to the field.
		 * @return The transformed table.
		 */
		private ISqlDataTable transformFieldInTable(
				final ISqlDataTable table,
				final StoreField field,
				final UnaryOperator<ISqlFieldDescription> fieldTransformer) {
			final List<ISqlFieldDescription> fields = table.getFields()
					.stream()
					.map(f -> {
						// Fields are matched by name only; the transformer runs on the matching
						// field, while the list keeps its order.
						if (f.getName().equals(field.getName())) {
							return fieldTransformer.apply(f);
						} else {
							return f;
						}
					})
					.collect(Collectors.toUnmodifiableList());
			return this.tableUpdater.apply(table, fields);
		}

		public FieldUpdater(
				final Map<StoreField, UnaryOperator<ISqlFieldDescription>> fieldTransformers,
				final BiFunction<ISqlDataTable, List<ISqlFieldDescription>, ISqlDataTable> tableUpdater) {
			super();
			this.fieldTransformers = fieldTransformers;
			this.tableUpdater = tableUpdater;
		}
	}

	/**
	 * {@link UnaryOperator<ISqlFieldDescription>} that creates a new {@link ISqlFieldDescription}
	 * based on an existing one that is marked as dictionarized.
	 *
	 */
	public static class FieldDictionarySetter implements UnaryOperator<ISqlFieldDescription> {
		/** The {@link IApplicationDictionaryProvider.IDomainDictionaryKey} of the dictionary of the dictionarized field. */
		private final IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey;

		@Override
		public ISqlFieldDescription apply(final ISqlFieldDescription field) {

			// Only single column fields can be dictionarized; the two vector kinds are sent to
			// throwCannotDictionarize.
			return ISqlFieldDescriptionVisitor.switchOnType(field,
					singleField -> singleField.toBuilder()
							.type(FieldType.dictionarize(field.getType()))
							.hasDictionary(true)
							.dictionaryKey(this.dictionaryKey)
							.build(),
					FieldTransformationUtil::throwCannotDictionarize,
					FieldTransformationUtil::throwCannotDictionarize);
		}

		public FieldDictionarySetter(final IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey) {
			this.dictionaryKey = dictionaryKey;
		}

	}

	/**
	 * Mark an existing {@link ISqlFieldDescription} as dictionarized.
	 *
	 * @param schema The schema containing the field to dictionarize.
	 * @param field The field to update.
	 * @return The updated schema.
	 */
	public static SqlDataSchema dictionarizeFieldDescription(final SqlDataSchema schema, final StoreField field) {
		// Uses FieldTransformationUtil's dictionarization with the table rebuilt through
		// TableTransformationUtil.updateTableFields.
		return FieldUpdater.singleFieldUpdate(
				field,
				FieldTransformationUtil::dictionarizeFieldDescription,
				TableTransformationUtil::updateTableFields)
				.apply(schema);
	}

}
