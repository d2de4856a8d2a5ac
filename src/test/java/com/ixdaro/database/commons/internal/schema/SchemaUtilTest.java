package com.ixdaro.database.commons.internal.schema;

import static com.ixdaro.database.TestTables.join;
import static com.ixdaro.database.TestTables.table;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaro.database.api.schema.DatabaseEntityResolver;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Equivalent fields and join paths found by walking the joins of a schema.
 */
class SchemaUtilTest {

	/** sales -city-> cities -country-> countries -back-> cities, each join mapping a field to its namesake. */
	private static final SqlDataSchema SCHEMA = SqlDataSchema.builder()
			.tables(table("sales", "id", "city_id"), table("cities", "city_id", "country_id"),
					table("countries", "country_id"))
			.joins(join("city", "sales", "cities", "city_id"), join("country", "cities", "countries", "country_id"),
					join("back", "countries", "cities", "country_id"))
			.build();

	/**
	 * The set includes the starting path itself.
	 */
	@Test
	void equivalentFieldsFollowTheJoinsOfTheFieldsTable() {
		// The walk back stops at the join city, which does not map country_id.
		assertEquals(
				Set.of(FieldPath.of("city", "country_id"), FieldPath.of("city", "country", "country_id"),
						FieldPath.of("city", "country", "back", "country_id")),
				SchemaUtil.findEquivalentFieldsInGraph(new DatabaseEntityResolver<>(SCHEMA),
						new ReachableField("sales", FieldPath.of("city", "country_id"))));
	}

	@Test
	void pathSearchEndsOnAJoinCycle() {
		// From countries the only join is back to cities, and from there only country leads on, so
		// sales is never reached; the walk round the cycle must end with an empty list.
		assertEquals(List.of(), SchemaUtil.findPathBetween(SCHEMA, "countries", "sales"));
	}
}
