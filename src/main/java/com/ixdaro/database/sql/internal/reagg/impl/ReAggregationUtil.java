package com.ixdaro.database.sql.internal.reagg.impl;

import com.ixdaro.database.api.schema.DatabaseEntityResolver;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;

import java.util.List;

/** Utility class for SQL reaggregation functions. */
public class ReAggregationUtil {

	private ReAggregationUtil() {
		// private constructor
	}

	/**
	 * Ensure that the number of aggregate table fields is as expected.
	 *
	 * @param aggregateTableFields the field to count
	 * @param expected the expected number of fields
	 *
	 * @throws IllegalStateException if the number of fields is not exactly <b>expected</b>
	 */
	public static void ensureAggregateTableFieldsCount(
			final List<FieldPath> aggregateTableFields,
			final int expected
	) {
		// This requires an exact match, so too many fields fail just as too few do.
		if (aggregateTableFields.size() != expected) {
			throw new IllegalStateException(
					"Re-Aggregation must have received " + expected + " fields "
					+ "but instead received " + aggregateTableFields.size()
			);
		}
	}

	/**
	 * Returns the type of the provided <b>field</b>.
	 *
	 * @param schema the {@link SqlDataSchema} to look into to find the <b>field</b>
	 * @param field the field to get the type from
	 */
	public static int getType(SqlDataSchema schema, ReachableField field) {
		// The field is resolved through the schema on every call, and the result is the numeric
		// data type code of its type.
		return new DatabaseEntityResolver<>(schema).getField(field).getType().getDataType();
	}

}
