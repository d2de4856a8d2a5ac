/*
 * Checks that ColumnConditionToConstrainedDatabaseCondition moves a column condition on a joined
 * table onto a field path the caller allows. The schema joins sales to cities on city_id. The
 * inner transformer places the column under the join path city, and the only allowed path is the
 * own city_id field of sales.
 */
package com.ixdaro.database.commons.internal.condition.column;

import static com.ixdaro.database.TestTables.table;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaro.database.api.schema.DatabaseEntityResolver;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.internal.refresh.condition.InColumnConditionInternal;
import com.ixdaro.database.sql.api.schema.SqlJoin;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.selsaren.condition.impl.BaseConditions;

import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Translation of column conditions onto the field paths a view may use.
 */
class ColumnConditionToConstrainedDatabaseConditionTest {

	@Test
	void inConditionMovesToAnEquivalentAvailablePath() {
		final SqlDataSchema schema = SqlDataSchema.builder()
				.tables(table("sales", "id", "city_id"), table("cities", "city_id"))
				.joins(SqlJoin.builder()
						.name("city")
						.fromTable("sales")
						.toTable("cities")
						.fieldMappings(Set.of(new ITableJoin.FieldMapping("city_id", "city_id")))
						.build())
				.build();
		// The constructor takes the inner transformer, the resolver, the base table sales and the
		// set of allowed field paths.
		final ColumnConditionToConstrainedDatabaseCondition transformer = new ColumnConditionToConstrainedDatabaseCondition(
				new ColumnConditionToDatabaseCondition(JoinPath.of("city")), new DatabaseEntityResolver<>(schema), "sales",
				Set.of(FieldPath.of("city_id")));

		// city_id IN {1, 2} first becomes a condition on the path city then city_id, which is not
		// allowed; the join maps it to the city_id field of sales, which is allowed, so the result
		// is the same IN on that path.
		assertEquals(
				Optional.of(BaseConditions.in(FieldPath.of("city_id"), Set.of(1L, 2L))),
				transformer.toDatabaseCondition(new InColumnConditionInternal("city_id", Set.of(1L, 2L))));
	}
}
