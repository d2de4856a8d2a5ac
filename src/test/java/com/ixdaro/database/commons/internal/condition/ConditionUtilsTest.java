/*
 * Checks how ConditionUtils rewrites conditions built with BaseConditions before SQL is produced.
 * Nested ANDs are flattened and TRUE is dropped, and equalities on one field merge into an IN or
 * collapse to a constant. Separately, optimize rejects a long operand that does not fit the int
 * field it is compared with. Rewritten results are inspected through IConstantCondition's
 * implementation code, sub-conditions and operand.
 */
package com.ixdaro.database.commons.internal.condition;

import static com.selsaren.condition.impl.BaseConditions.and;
import static com.selsaren.condition.impl.BaseConditions.equal;
import static com.selsaren.condition.impl.BaseConditions.or;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.api.schema.DatabaseEntityResolver;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.sql.internal.schema.SingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.type.FieldType;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.store.Types;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Normalisation of the query conditions before SQL is generated.
 */
class ConditionUtilsTest {

	private static final FieldPath CITY = FieldPath.of("city");
	private static final FieldPath ID = FieldPath.of("id");

	@Test
	void nestedAndIsFlattenedAndTrueDropped() {
		// The input is and(TRUE, and(city=Paris, and(id=1))); dropping TRUE and lifting the inner
		// ANDs leaves one AND over the two equalities, hence two sub-conditions.
		final ICondition rewritten = ConditionUtils.reWrite(
				and(BaseConditions.TRUE, and(equal(CITY, "Paris"), and(equal(ID, 1)))));

		final IConstantCondition result = (IConstantCondition) rewritten;
		assertEquals(ImplementationCode.AND, result.getImplementationCode());
		assertEquals(2, result.getSubConditions().length);
	}

	@Test
	void equalitiesOnOneFieldAreMerged() {
		final IConstantCondition anyCity =
				(IConstantCondition) ConditionUtils.reWrite(or(equal(CITY, "Paris"), equal(CITY, "Rome")));
		// An OR of city=Paris and city=Rome becomes a single IN on city that holds both values.
		assertEquals(ImplementationCode.IN, anyCity.getImplementationCode());
		// Set.copyOf makes the check independent of the operand's collection type and of its
		// order.
		assertEquals(Set.of("Paris", "Rome"), Set.copyOf((java.util.Collection<?>) anyCity.getOperand()));

		// One field cannot equal both Paris and Rome, so the AND reduces to the false condition;
		// an OR that contains TRUE reduces to the true condition.
		assertTrue(BaseConditions.isFalseCondition(
				ConditionUtils.reWrite(and(equal(CITY, "Paris"), equal(CITY, "Rome")))));
		assertTrue(BaseConditions.isTrueCondition(
				ConditionUtils.reWrite(or(equal(CITY, "Paris"), BaseConditions.TRUE))));
	}

	@Test
	void longOperandOutsideTheIntRangeIsRejectedOnAnIntField() {
		// The id field gets the field type equivalent to TYPE_INT, so its values are bounded by
		// the int range.
		final SqlDataSchema schema = SqlDataSchema.builder()
				.tables(SqlDataTable.builder()
						.name("sales")
						.fields(List.of(new SingleColumnFieldDescription(
								"sales", "id", null, FieldType.getEquivalentFieldType(Types.TYPE_INT), false, null, null)))
						.build())
				.build();

		// 3_000_000_000 is above Integer.MAX_VALUE, 2_147_483_647, and a plain int cast would turn
		// it into -1_294_967_296; optimize must throw instead.
		assertThrows(IxdaRoRuntimeException.class, () -> ConditionUtils.optimize(
				equal(ID, 3_000_000_000L), new DatabaseEntityResolver<>(schema), "sales"));
	}
}
