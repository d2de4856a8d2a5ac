/*
 * Checks that DatabaseEntityResolver lists the fields reachable from a base table through its
 * joins, on a schema where joins run from cities to countries and back to cities, forming a cycle.
 */
package com.ixdaro.database.api.schema;

import static com.ixdaro.database.TestTables.join;
import static com.ixdaro.database.TestTables.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ixdaro.database.sql.internal.schema.SqlDataSchema;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Navigation through the tables and joins of a schema.
 */
class DatabaseEntityResolverTest {

	@Test
	void reachableFieldsOfASchemaWithAJoinCycle() {
		// sales -city-> cities -country-> countries -back-> cities
		final SqlDataSchema schema = SqlDataSchema.builder()
				.tables(table("sales", "id", "city_id"), table("cities", "city_id", "country_id"),
						table("countries", "country_id"))
				.joins(join("city", "sales", "cities", "city_id"), join("country", "cities", "countries", "country_id"),
						join("back", "countries", "cities", "country_id"))
				.build();
		final DatabaseEntityResolver<?, ?> resolver = new DatabaseEntityResolver<>(schema);

		// The expected paths are the own fields of sales, the fields of cities through city, and
		// country_id through city then country; no path goes on through back. The preemptive
		// timeout turns an endless walk around the cycle into a failure after five seconds, and
		// the HashSet makes the comparison ignore order.
		assertEquals(
				Set.of(FieldPath.of("id"), FieldPath.of("city_id"), FieldPath.of("city", "city_id"),
						FieldPath.of("city", "country_id"), FieldPath.of("city", "country", "country_id")),
				assertTimeoutPreemptively(Duration.ofSeconds(5),
						() -> new HashSet<>(resolver.getAllReachableFields("sales", JoinPath.empty()))));
	}
}
