/*
 * Builds conditions through the factory and checks their operands, implementation codes,
 * sub-conditions and the fields they read, the true and false constants, and that two equal
 * conditions on equal paths compare equal.
 */
package com.selsaren.condition.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.ixdaro.database.commons.internal.condition.ImplementationCode;
import com.selsaren.condition.ICondition;

/** Conditions built by the factory, with the fields they read. */
public class BaseConditionsTest {

	@Test
	public void testConditionTrees() {
		final FieldPath city = FieldPath.of("city");
		final FieldPath price = FieldPath.of("price");
		// The duplicate "Paris" is dropped, so the operand is the set of the two cities.
		final IConstantCondition in = BaseConditions.in(city, "Paris", "Lyon", "Paris");
		assertEquals(Set.of("Paris", "Lyon"), in.getOperand());
		assertEquals(ImplementationCode.IN, in.getImplementationCode());

		final ICondition tree = BaseConditions.and(in, BaseConditions.not(BaseConditions.greater(price, 10)));
		assertTrue(BaseConditions.isBaseCondition(tree, ImplementationCode.AND));
		// A tree reads the fields of all its leaves
		assertTrue(tree.getFieldPaths().containsAll(List.of(city, price)));
		// The and of two conditions holds two sub-conditions: the in and the not.
		assertEquals(2, ((IConstantCondition) tree).getSubConditions().length);

		assertTrue(BaseConditions.isTrueCondition(BaseConditions.TRUE));
		assertFalse(BaseConditions.isFalseCondition(BaseConditions.TRUE));
		assertTrue(BaseConditions.isFalseCondition(BaseConditions.FALSE));
		// The two paths come from separate FieldPath.of calls, yet the conditions are equal.
		assertEquals(BaseConditions.equal(city, "Paris"), BaseConditions.equal(FieldPath.of("city"), "Paris"));
	}

}
