package com.ixdaro.database.commons.internal.schema;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.type.IFieldType;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.ChristmasDictionary;
import com.selsaren.dic.impl.NullableDictionary;
import com.selsaren.store.Types;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.RecordFormat;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Helper class for {@link IDatabaseSchema}.
 *
 */
public class SchemaHelper {

	/**
	 * Constructor.
	 */
	protected SchemaHelper() {
		super();
	}

	/**
	 * To string method for the {@link IDatabaseSchema schema}.
	 * 
	 * @param schema
	 *            The schema.
	 * @return A string representation.
	 */
	public static String toString(final IDatabaseSchema schema) {
		return schema.getClass().getSimpleName()
				+ "@"
				+ schema.getDatabaseId().getId()
				+ "{"
				+ schema.getTables().size()
				+ " tables, "
				+ schema.getJoins().size()
				+ " joins}";
	}

	/**
	 * To string method for a {@link IDataTable table}.
	 * 
	 * @param table
	 *            The table.
	 * @return A string representation.
	 */
	public static String toString(final IDataTable table) {
		return table.getClass().getSimpleName() + "{name=" + table.getName() + "}";
	}

	/**
	 * To string method for a {@link IDataTableField field}.
	 * 
	 * @param field
	 *            The field.
	 * @return A string representation.
	 */
	public static String toString(final IDataTableField field) {
		return field.getClass().getSimpleName()
				+ "{table="
				+ field.getTableName()
				+ ", name="
				+ field.getName()
				+ "}";
	}

	/**
	 * To string method for a {@link ITableJoin join}.
	 * 
	 * @param join
	 *            The join.
	 * @return A string representation.
	 */
	public static String toString(final ITableJoin join) {
		return join.getClass().getSimpleName() + "{name=" + join.getName() + "}";
	}

	/**
	 * Returns the record format of the result set of a query in its plain form (no handler is
	 * attached to the fields), using deduced return types based on a base table, given a database
	 * schema and a list of selection fields.
	 *
	 * @param selectionFields
	 * 		a list of aliased fields characterizing the return fields and their path from the base table
	 * @param baseTableName
	 * 		the name of the base table of the query
	 * @param entityResolver
	 * 		a function which given a reachable field, resolves it in an {@link IDataTableField}
	 * @return the plain version of a record format for the given selection fields
	 */
	public static IRecordFormat getPlainRecordFormat(
			final List<AliasedField> selectionFields,
			final String baseTableName,
			final IDatabaseSchemaEntityResolver entityResolver
	) {
		final List<IFieldType> fieldTypes = getQueryFieldTypes(selectionFields, baseTableName, entityResolver);

		// The aliases keep the order of the selection fields, so they line up with the field types
		// computed above.
		final List<String> aliases = selectionFields
				.stream()
				.map(AliasedField::getAlias)
				.collect(Collectors.toUnmodifiableList());

		return getPlainRecordFormat(fieldTypes, aliases);
	}

	/**
	 * Returns the plain record format for the given field types and their aliases.
	 * 
	 * @param fieldTypes
	 *            the field types of the fields contained in the record
	 * @param aliases
	 *            the aliases of the fields in the output object
	 * @return the plain version of a record format for the given selection fields
	 */
	public static IRecordFormat getPlainRecordFormat(
			final List<IFieldType> fieldTypes,
			final List<String> aliases) {
		final Object[] defaultValues = fieldTypes.stream()
				.map(IFieldType::getDefaultValue)
				.toArray(Object[]::new);
		final Class<?>[] contentClasses = fieldTypes.stream()
				.map(IFieldType::getDataClass)
				.toArray(Class[]::new);
		// Types are undictionarized so the plain format carries raw values rather than dictionary
		// indexes.
		final int[] types = fieldTypes.stream()
				.mapToInt(IFieldType::getDataType)
				.map(Types::undictionarize)
				.toArray();
		// The arrays must stay index-aligned with the aliases: field i has alias i, default i,
		// class i and type i. Lists of different lengths give a mismatched format.
		final RecordFormat recordFormat = new RecordFormat(
				aliases.toArray(new String[0]),
				defaultValues,
				contentClasses,
				types);
		return recordFormat;
	}

	/**
	 * @param selectionFields
	 * 		a list of aliased fields characterizing the return fields and their path from the base table
	 * @param baseTableName
	 * 		the name of the base table of the query
	 * @param entityResolver
	 * 		a function which given a reachable field, resolves it in an {@link IDataTableField}
	 * @return the list of {@link IFieldType}s corresponding to the given selection fields
	 */
	public static List<IFieldType> getQueryFieldTypes(
			final List<AliasedField> selectionFields,
			final String baseTableName,
			final IDatabaseSchemaEntityResolver entityResolver
	) {
		// Each field path is resolved from the base table. A field that cannot be resolved fails
		// inside the resolver, not here.
		return selectionFields.stream()
				.map(f -> new ReachableField(baseTableName, f.getFieldPath()))
				.map(entityResolver::getField)
				.map(IDataTableField::getType)
				.collect(Collectors.toUnmodifiableList());
	}

	/**
	 * Creates dictionary for a new domain in the database.
	 * 
	 * @param type
	 *            The type to create the dictionary for.
	 * @return The created dictionary.
	 */
	public static IWritableDictionary<Object> createNewDictionary(final IFieldType type) {
		IWritableDictionary<Object> dic = new ChristmasDictionary<>();
		if (type.isNullable()) {
			// Nullable types are wrapped before mapping the default value, so the default goes
			// through the nullable layer.
			dic = NullableDictionary.wrap(dic);
		}
		// Mapping the default value first gives it the first slot of a fresh dictionary.
		dic.map(type.getDefaultValue());
		return dic;
	}
}
