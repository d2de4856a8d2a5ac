package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.api.schema.DatabaseEntityResolver;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.commons.internal.schema.SchemaValidationUtil;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.internal.schema.impl.InternalMeasureMapping;
import com.selsaren.fwk.services.NotFoundException;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

/**
 * Class to be called during schema validations.
 *
 */
public class SqlSchemaValidationUtil {

	private SqlSchemaValidationUtil() {
		// Util class
	}

	/**
	 * Validates a schema.
	 * <p>
	 * Step 1: all tables are well defined and consistent (table, fields)
	 * <p>
	 * Step 2: all joins bind matching tables and are consistent
	 * <p>
	 * Step 3: all aggregate tables are consistent with the base schema
	 *
	 * @param schema schema to validate
	 * @throws SchemaValidationUtil.InvalidSchemaException if the schema is invalid
	 */
	public static void validateSchema(SqlDataSchema schema) {

		// step 1
		validateTables(schema.getTables().values());

		// step 2
		SchemaValidationUtil.validateJoins(schema.getJoins(), schema.getTables());

		// step 3
		validateAggregateTables(schema);
	}

	/**
	 * Validates tables.
	 *
	 * @param tables tables to validate
	 * @throws SchemaValidationUtil.InvalidSchemaException if some definitions are invalid
	 */
	public static void validateTables(final Collection<? extends ISqlDataTable> tables) {

		// generic / API-wise validation
		SchemaValidationUtil.validateTables(tables);

		// SQL specific validation
		tables.forEach(SqlSchemaValidationUtil::validateClusteringFields);
	}

	/**
	 * Checks for clustering fields:
	 * <ul>
	 *     <li>they exist in the table</li>
	 *     <li>there is no duplicate</li>
	 * </ul>
	 *
	 * @param table table being validated
	 * @throws SchemaValidationUtil.InvalidSchemaException if the clustering fields are invalid
	 */
	private static void validateClusteringFields(final ISqlDataTable table) {
		// Clustering fields are checked against the table's own fields only, after the generic
		// validation.
		final List<String> clusteringFields = table.getClusteringFields();

		// Existence is checked before duplicates, so an unknown name is reported even if repeated.
		for (String clusteringField : clusteringFields) {
			if (!table.hasField(clusteringField)) {
				throw new SchemaValidationUtil.InvalidSchemaException(
						"Invalid table in schema: the clustering field " + clusteringField
								+ " is not a field of the table " + table.getName()
				);
			}
		}

		// A duplicate check is only meaningful if the list can repeat names; it runs on the list
		// returned by the table.
		final Collection<String> duplicates = SchemaValidationUtil.getDuplicateNames(
				clusteringFields, Function.identity());
		if (!duplicates.isEmpty()) {
			throw new SchemaValidationUtil.InvalidSchemaException(
					"Invalid table in schema: there are several clustering fields with the same name in table "
							+ table.getName() +
							". Duplicates names: " + duplicates
			);
		}
	}

	/**
	 * Validate all aggregate tables in the schema.
	 *
	 * @param schema schema to validate
	 */
	private static void validateAggregateTables(SqlDataSchema schema) {
		schema.getAggregateTables()
				.forEach(aggregateTable -> validateAggregateTables(aggregateTable, schema));

	}

	/**
	 * Validates an aggregate table within a schema.
	 * <p>
	 * Ensures that all relevant fields are present in the schema:
	 * <ul>
	 *     <li>base table</li>
	 *     <li>field reachable from the base table</li>
	 *     <li>underlying table</li>
	 * </ul>
	 *
	 * @param aggregateTable aggregate table to validate
	 * @param schema         schema containing the aggregated table
	 * @throws SchemaValidationUtil.InvalidSchemaException if the aggregate table is invalid
	 */
	private static void validateAggregateTables(InternalAggregateTable aggregateTable, SqlDataSchema schema) {

		// A plain resolver over the same schema; its lookups throw NotFoundException, which
		// isInvalidField relies on.
		final IDatabaseSchemaEntityResolver resolver = new DatabaseEntityResolver<>(schema);

		// 1 baseTableName exists as a table in the schema
		final String baseTable = aggregateTable.getOriginBaseTableName();
		// The base table is checked first, since group-by paths in step 3 are resolved from it.
		if (!schema.getTables().containsKey(baseTable)) {
			throw new SchemaValidationUtil.InvalidSchemaException(
					"Invalid aggregate table in schema: the base table "
							+ baseTable
							+ " does not belong to the schema. Available tables: "
							+ schema.getTables().keySet()
			);
		}

		// 2 tableName exists as a table in the schema
		if (!schema.getTables().containsKey(aggregateTable.getTableName())) {
			// Target fields in steps 4 to 6 are resolved from this table, so it must exist
			// beforehand.
			throw new SchemaValidationUtil.InvalidSchemaException(
					"Invalid aggregate table in schema: the underlying table "
							+ aggregateTable.getTableName() + " does not belong to the schema"
			);
		}

		// 3 all mapped fields exists from base table
		aggregateTable.getGroupByFields().keySet()
				.forEach(field -> validateSchemaPathExists(baseTable, field, resolver));

		// 4 all target fields exists from table name
		aggregateTable.getGroupByFields().values()
				.forEach(field -> validatePreAggregatedFieldExists(
						resolver, field, aggregateTable, "target group by"
				));

		// 5 all target measures exists from table name
		aggregateTable.getMeasureMappings().stream()
				.map(InternalMeasureMapping::getTargetFields)
				.flatMap(Collection::stream)
				.forEach(field -> validatePreAggregatedFieldExists(
						resolver, field, aggregateTable, "target measure"
				));

		// 6 all conditions targets fields
		aggregateTable.getFilters().keySet()
				.forEach(field -> validatePreAggregatedFieldExists(resolver, field, aggregateTable, "condition"));
	}

	/**
	 * Asserts that a given {@link FieldPath} is valid in the schema when used from a given base store.
	 *
	 * @param base     base table on which to apply the path
	 * @param field    path to validate
	 * @param resolver resolver of the schema on which to apply the path
	 */
	private static void validateSchemaPathExists(
			String base,
			FieldPath field,
			IDatabaseSchemaEntityResolver resolver
	) {

		if (isInvalidField(base, field, resolver)) {
			throw new SchemaValidationUtil.InvalidSchemaException(
					"Invalid aggregate table in schema: the mapped field "
							+ field
							+ " does not exist in schema."
			);
		}
	}

	/**
	 * Asserts that a field exist on a given table.
	 *
	 * @param resolver       resolver of a schema with the aggregate table
	 * @param field          field to validate
	 * @param aggregateTable aggregate table
	 * @param fieldPosition  position of the field to validate at the API level, i.e. group by, measure, ...
	 */
	private static void validatePreAggregatedFieldExists(
			IDatabaseSchemaEntityResolver resolver,
			FieldPath field,
			InternalAggregateTable aggregateTable,
			String fieldPosition
	) {
		// Target fields must sit directly on the aggregate table; any join path is rejected before
		// lookup.
		if (!field.getPath().isEmpty()) {
			throw new SchemaValidationUtil.InvalidSchemaException(
					"Invalid aggregate table in schema: the " + fieldPosition + " field " + field
							+ " should not have a path."
			);
		}

		if (isInvalidField(aggregateTable.getTableName(), field, resolver)) {
			throw new SchemaValidationUtil.InvalidSchemaException(
					"Invalid aggregate table in schema: the " + fieldPosition + " field " + field
							+ " from table " + aggregateTable.getTableName() + " does not belong to the schema."
			);
		}
	}

	/**
	 * Indicates if a field is invalid in the schema.
	 *
	 * @param base     base table on which to apply the path
	 * @param field    path to validate
	 * @param resolver resolver of a schema in which to apply the path
	 * @return {@code true} if the field does not exist, {@code false} otherwise.
	 */
	private static boolean isInvalidField(String base, FieldPath field, IDatabaseSchemaEntityResolver resolver) {
		// Existence is decided only by whether lookup throws NotFoundException; any other
		// exception propagates to the caller.
		try {
			resolver.getField(new ReachableField(base, field));
		} catch (final NotFoundException notFoundException) {
			return true;
		}
		return false;
	}

}
