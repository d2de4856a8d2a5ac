package com.ixdaro.database.commons.internal.schema;

import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.util.impl.StreamUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Helper class to validate tables and joins.
 *
 */
public class SchemaValidationUtil {
	/**
	 * Private constructor to hide implicit one.
	 */
	private SchemaValidationUtil() {
		super();
	}

	/**
	 * Validates a collection of {@link IDataTable tables}.
	 * 
	 * @param tables
	 *            The tables to validate.
	 * @throws InvalidSchemaException
	 *             If the tables are invalid.
	 */
	public static void validateTables(final Collection<? extends IDataTable> tables) {
		// Duplicate table names are checked across the whole collection before any single table is
		// validated.
		validateTableNames(tables);
		tables.forEach(SchemaValidationUtil::validateTable);
	}

	/**
	 * Validates a {@link IDataTable table}.
	 * 
	 * @param table
	 *            The table to validate.
	 * @throws InvalidSchemaException
	 *             If the table is invalid.
	 */
	public static void validateTable(final IDataTable table) {
		// A table with no fields is rejected first, so the later checks always see at least one
		// field.
		if (table.getFields().isEmpty()) {
			throw new InvalidSchemaException("Invalid table " + table.getName() + " has no fields.");
		}
		validateFieldNames(table);
		// Every key field must be a real field, and no key field may be listed twice.
		validateKeyFields(table);
		// Each field must name this table as its owner.
		table.getFields().forEach(f -> validateFieldsAndTableCoherence(f, table));

	}

	/**
	 * Validates a collection of {@link ITableJoin joins}.
	 * 
	 * @param joins
	 *            The joins to validate.
	 * @param tables
	 *            The tables referenced by the joins.
	 * @throws InvalidSchemaException
	 *             If the joins are invalid.
	 */
	public static void validateJoins(
			final List<? extends ITableJoin> joins,
			final Map<String, ? extends IDataTable> tables) {
		// Join names must be unique across all joins, because other code looks joins up by name.
		validateJoinNames(joins);
		joins.forEach(join -> validateJoin(join, tables));
	}

	/**
	 * Validates a {@link ITableJoin join}.
	 * 
	 * @param join
	 *            The join to validate.
	 * @param tables
	 *            The tables referenced by the join.
	 * @throws InvalidSchemaException
	 *             If the join is invalid.
	 */
	public static void validateJoin(final ITableJoin join, final Map<String, ? extends IDataTable> tables) {
		// Both tables are resolved before the mappings are checked, so an unknown table fails
		// before any field lookup.
		final IDataTable sourceTable = validateJoinSourceTable(join, tables);
		final IDataTable targetTable = validateJoinTargetTable(join, tables);
		validateJoinMappings(join, sourceTable, targetTable);
	}

	/**
	 * Validates the names of a collection of {@link IDataTable tables}.
	 *
	 * @param tables
	 *            The {@link IDataTable}
	 * @throws InvalidSchemaException
	 *             If the tables are invalid.
	 */
	public static void validateTableNames(final Collection<? extends IDataTable> tables) {
		final Collection<String> duplicates = getDuplicateNames(tables, IDataTable::getName);
		if (!duplicates.isEmpty()) {
			throw new InvalidSchemaException("Invalid database schema: there are several tables with the same name. Duplicates names: "
											+ duplicates);
		}
	}

	/**
	 * Validates that a field belongs to the given {@link IDataTable table}.
	 *
	 * @param field
	 *            The {@link IDataTableField} to validate
	 * @param table
	 *            The {@link IDataTable}
	 * @throws InvalidSchemaException
	 *             If the table is invalid.
	 */
	private static void validateFieldsAndTableCoherence(final IDataTableField field, final IDataTable table) {
		if (!table.getName().equals(field.getTableName())) {
			throw new InvalidSchemaException("Invalid table in schema: the table name ("
											+ table.getName()
											+ ") does not match the table in field "
											+ field);
		}
	}

	/**
	 * @param table
	 *            The {@link IDataTable}
	 * @throws InvalidSchemaException
	 *             If the table is invalid.
	 */
	private static void validateFieldNames(final IDataTable table) {
		final Collection<String> duplicates = getDuplicateNames(table.getFields(), IDataTableField::getName);
		if (!duplicates.isEmpty()) {
			throw new InvalidSchemaException("Invalid table in schema: there are several fields with the same name in table "
											+ table.getName()
											+ ". Duplicates names: "
											+ duplicates);
		}
	}

	/**
	 * @param table
	 *            The {@link IDataTable}
	 * @throws InvalidSchemaException
	 *             If the table is invalid.
	 */
	private static void validateKeyFields(final IDataTable table) {
		final List<String> keyFields = table.getKeyFieldNames();

		for (final String keyField : keyFields) {
			if (!table.hasField(keyField)) {
				throw new InvalidSchemaException("Invalid table in schema: the key field "
												+ keyField
												+ " is not a field of the table "
												+ table.getName());
			}
		}
		final Collection<String> duplicates = getDuplicateNames(keyFields, Function.identity());
		if (!duplicates.isEmpty()) {
			throw new InvalidSchemaException("Invalid table in schema: there are several key fields with the same name in table "
											+ table.getName()
											+ ". Duplicates names: "
											+ duplicates);
		}
	}

	/**
	 * @param joins
	 *            The {@link ITableJoin}
	 * @throws InvalidSchemaException
	 *             If the joins are invalid.
	 */
	private static void validateJoinNames(final Collection<? extends ITableJoin> joins) {
		final Collection<String> duplicates = getDuplicateNames(joins, ITableJoin::getName);
		if (!duplicates.isEmpty()) {
			throw new InvalidSchemaException("Invalid database schema: there are several joins with the same name. Duplicates names: "
											+ duplicates);
		}
	}

	/**
	 * Validates the source table of a join.
	 *
	 * @param join
	 *            The {@link ITableJoin}.
	 * @param tables
	 *            The collection of available tables to reference
	 * @throws InvalidSchemaException
	 *             If the table is invalid.
	 */
	private static IDataTable validateJoinSourceTable(
			final ITableJoin join,
			final Map<String, ? extends IDataTable> tables) {
		// Verify source table exists in schema.
		final IDataTable sourceTable = tables.get(join.getSourceTableName());
		if (sourceTable == null) {
			throw new InvalidSchemaException("Invalid source table in the join "
											+ join.getName()
											+ " : "
											+ join.getSourceTableName());
		}
		return sourceTable;
	}

	/**
	 * Validates the target table of a join.
	 *
	 * @param join
	 *            The {@link ITableJoin}
	 * @param tables
	 *            The collection of available tables to reference
	 * @throws InvalidSchemaException
	 *             If the table is invalid.
	 */
	private static IDataTable validateJoinTargetTable(
			final ITableJoin join,
			final Map<String, ? extends IDataTable> tables) {
		// Verify target table exists in schema.
		final IDataTable targetTable = tables.get(join.getTargetTableName());
		if (targetTable == null) {
			throw new InvalidSchemaException("Invalid target table in the join "
											+ join.getName()
											+ " : "
											+ join.getTargetTableName());
		}
		return targetTable;
	}

	/**
	 * Validates the mapping of a join.
	 *
	 * @param join
	 *            The {@link ITableJoin}.
	 * @param sourceTable
	 *            The join source table
	 * @param targetTable
	 *            The join target table
	 * @throws InvalidSchemaException
	 *             If the mapping is invalid.
	 */
	private static void validateJoinMappings(
			final ITableJoin join,
			final IDataTable sourceTable,
			final IDataTable targetTable) {
		final String name = join.getName();
		final Set<ITableJoin.FieldMapping> mappings = join.getFieldMappings();
		// A null mapping set and an empty one are rejected the same way.
		if (mappings == null || mappings.isEmpty()) {
			throw new InvalidSchemaException("Invalid the join " + name + ": the mapping is empty");
		}
		join.getFieldMappings().forEach(m -> validateJoinMapping(name, m, sourceTable, targetTable));
	}

	/**
	 * Validates a single mapping of a join.
	 *
	 * @param joinName
	 *            The join name
	 * @param mapping
	 *            The mapping to validate
	 * @param sourceTable
	 *            The join source table
	 * @param targetTable
	 *            The join target table
	 * @throws InvalidSchemaException
	 *             If the mapping is invalid.
	 */
	private static void validateJoinMapping(
			final String joinName,
			final ITableJoin.FieldMapping mapping,
			final IDataTable sourceTable,
			final IDataTable targetTable) {
		// Each mapping must name a source field that exists in the source table and a target field
		// that exists in the target table.
		if (!sourceTable.hasField(mapping.getSourceField())) {
			throw new InvalidSchemaException("Invalid mapping in the join "
											+ joinName
											+ ": the source field "
											+ mapping.getSourceField()
											+ " does not belong to table "
											+ sourceTable.getName()
											+ ". Available fields: "
											+ sourceTable.getFieldNames());
		}

		if (!targetTable.hasField(mapping.getTargetField())) {
			throw new InvalidSchemaException("Invalid mapping in the join "
											+ joinName
											+ ": the target field "
											+ mapping.getTargetField()
											+ " does not belong to table "
											+ targetTable.getName()
											+ ". Available fields: "
											+ targetTable.getFieldNames());
		}
	}

	/**
	 * Gathers the names that appear more than once among the given objects.
	 *
	 * @param input
	 *            Input collection
	 * @param mapper
	 *            Mapping function giving the name of an object
	 * @return The duplicate names
	 */
	public static <T> Collection<String> getDuplicateNames(
			final Collection<T> input,
			final Function<T, String> mapper) {
		// Each name that appears more than once is returned, for example [a, b, a] gives a. An
		// empty input gives an empty result.
		return input.stream().map(mapper::apply).collect(StreamUtil.toDuplicatesCollector());
	}

	/**
	 * Specific {@link RuntimeException}: thrown if the schema is not coherent,
	 * according the implemented validation methods.
	 */
	public static class InvalidSchemaException extends IxdaRoRuntimeException {
		/**
		 * @param message
		 *            The exception message
		 * @param cause
		 *            The cause
		 */
		public InvalidSchemaException(String message, Throwable cause) {
			super(message, cause);
		}

		/**
		 * @param message
		 *            The exception message
		 */
		public InvalidSchemaException(String message) {
			super(message);
		}
	}

}
