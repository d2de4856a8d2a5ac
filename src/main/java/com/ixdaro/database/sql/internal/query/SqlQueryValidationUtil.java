/*
 * Rejects distinct queries that the SQL layer cannot run: a base table that resolves to an
 * unnested vector table, or any selected field whose resolved type is an array. checkQuery checks
 * the base table first and then checks the fields against that same base table name. Either
 * failure throws IxdaRoRuntimeException, and a query that passes returns normally.
 */
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.List;
import java.util.stream.Collectors;

public class SqlQueryValidationUtil {

	private SqlQueryValidationUtil() {}

	public static void checkQuery(final DistinctQuery query,
			final SqlDatabaseEntityResolver resolver) {
		final String baseTableName = query.getBaseTable();
		final ISqlDataTable table = resolver.getTable(baseTableName);
		// The table is resolved through the resolver before the test, so an unknown table name
		// fails in the resolver rather than here.
		if (ISqlDataTable.IS_UNNESTED_VECTOR_DATA_TABLE.test(table)) {
			throw new IxdaRoRuntimeException(
					"Cannot perform a distinct query on a multi row vector table : " + table);

		}
		checkFields(query.getFields(), resolver, baseTableName);
	}

	private static void checkFields(
			final List<AliasedField> fields,
			final SqlDatabaseEntityResolver resolver,
			final String baseTableName
	) {
		// Every field is resolved as a path from the base table before filtering, so the error
		// message lists all array fields at once rather than only the first.
		final List<ISqlFieldDescription> fieldDescs = fields.stream()
				.map(f -> resolver.getField(new ReachableField(baseTableName, f.getFieldPath())))
				.filter(f -> f.getType().isArray())
				.collect(Collectors.toUnmodifiableList());
		if (!fieldDescs.isEmpty()) {
			throw new IxdaRoRuntimeException(
					"Cannot perform a distinct query on vector fields : " + fieldDescs);
		}
	}

}
