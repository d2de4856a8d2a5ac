/*
 * Checks that the query builders validate when build is called. A list query with a base table, a
 * condition and one field is built and keeps its fields. An empty field list or an empty base
 * table name makes build throw IllegalArgumentException, as shown for list, distinct and
 * get-by-key queries.
 */
package com.ixdaro.database.internal.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.selsaren.condition.impl.BaseConditions;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The queries are checked when built: they need a base table, a condition and at least one field.
 */
class DatabaseQueryValidatorTest {

	@Test
	void aQueryWithTableConditionAndFieldsIsBuilt() {
		final ListQuery query = ListQuery.builder()
				.baseTable("sales")
				.condition(BaseConditions.TRUE)
				.fields(AliasedField.fromFieldName("id"))
				.build();

		// fields is called here with a single AliasedField; getFields returns it as a one-element
		// list.
		assertEquals(List.of(AliasedField.fromFieldName("id")), query.getFields());
	}

	@Test
	void aQueryWithoutFieldOrTableIsRefused() {
		assertThrows(IllegalArgumentException.class, () -> ListQuery.builder()
				.baseTable("sales")
				.condition(BaseConditions.TRUE)
				.fields(List.of())
				.build());
		// The fields here are valid, so the empty base table name is what is refused.
		assertThrows(IllegalArgumentException.class, () -> DistinctQuery.builder()
				.baseTable("")
				.condition(BaseConditions.TRUE)
				.fields(List.of(AliasedField.fromFieldName("id")))
				.build());
		// No condition is given to the get-by-key builder, and its field list is empty.
		assertThrows(IllegalArgumentException.class, () -> GetByKeyQuery.builder()
				.baseTable("sales")
				.fields(List.of())
				.build());
	}
}
