/*
 * Builds small schema pieces for tests. table gives a SqlDataTable whose named fields are all
 * typed LONG. join gives a SqlJoin between two tables with a single mapping from a field to the
 * field of the same name on the other side.
 */
package com.ixdaro.database;

import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.sql.api.schema.SqlJoin;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.SingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.type.StandardTypes;

import java.util.Arrays;
import java.util.Set;

/**
 * Tables of long fields and joins mapping a field to its namesake, for the schema tests.
 */
public final class TestTables {

	private TestTables() {}

	public static SqlDataTable table(final String name, final String... fields) {
		return SqlDataTable.builder()
				.name(name)
				.fields(Arrays.stream(fields)
						.map(f -> (ISqlFieldDescription) new SingleColumnFieldDescription(
								name, f, null, StandardTypes.LONG, false, null, null))
						.toList())
				.build();
	}

	public static SqlJoin join(final String name, final String from, final String to, final String field) {
		return SqlJoin.builder()
				.name(name)
				.fromTable(from)
				.toTable(to)
				.fieldMappings(Set.of(new ITableJoin.FieldMapping(field, field)))
				.build();
	}
}
