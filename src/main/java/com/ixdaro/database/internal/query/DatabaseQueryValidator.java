package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.selsaren.condition.ICondition;

import java.util.List;

/**
 * Checks the queries when they are built: a query is invalid if it has no base table or condition, or if it
 * queries no field.
 */
public class DatabaseQueryValidator {

	/**
	 * This class only holds static methods.
	 */
	private DatabaseQueryValidator() {
	}

	/**
	 * @param query the query to check
	 * @throws IllegalArgumentException if the query is invalid
	 */
	public static void validateListQuery(final ListQuery query) {
		validate(query, query.getBaseTable(), query.getCondition(), query.getFields());
	}

	/**
	 * @param query the query to check
	 * @throws IllegalArgumentException if the query is invalid
	 */
	public static void validateDistinctQuery(final DistinctQuery query) {
		validate(query, query.getBaseTable(), query.getCondition(), query.getFields());
	}

	/**
	 * @param query the query to check
	 * @throws IllegalArgumentException if the query is invalid
	 */
	public static void validateGetByKeyQuery(final GetByKeyQuery query) {
		// Get-by-key queries have no condition, so only the table and fields are checked.
		validateTableAndFields(query, query.getBaseTable(), query.getFields());
	}

	private static void validate(
			final Object query,
			final String baseTable,
			final ICondition condition,
			final List<AliasedField> fields) {
		// Table and fields are checked first, so a query missing everything reports its table.
		validateTableAndFields(query, baseTable, fields);
		if (condition == null) {
			throw new IllegalArgumentException("No condition defined in the query " + query);
		}
	}

	private static void validateTableAndFields(
			final Object query,
			final String baseTable,
			final List<AliasedField> fields) {
		// An empty table name is rejected like a null one.
		if (baseTable == null || baseTable.isEmpty()) {
			throw new IllegalArgumentException("No base table defined in the query " + query);
		}
		// An empty field list is rejected like a null one.
		if (fields == null || fields.isEmpty()) {
			throw new IllegalArgumentException("No field queried by the query " + query);
		}
	}
}
