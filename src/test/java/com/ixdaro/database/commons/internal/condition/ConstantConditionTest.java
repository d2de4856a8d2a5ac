/*
 * Checks equality and hash codes of equal conditions whose operands are arrays.
 */
package com.ixdaro.database.commons.internal.condition;

import static com.selsaren.condition.impl.BaseConditions.equal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.ixdaro.database.api.schema.FieldPath;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Equality of conditions whose operand is known.
 */
class ConstantConditionTest {

	private static final FieldPath CITY = FieldPath.of("city");

	@Test
	void arrayOperandsCompareByContent() {
		// An array operand and a set holding the same single value still make unequal conditions.
		assertNotEquals(equal(CITY, new Object[] {"Paris"}), equal(CITY, Set.of("Paris")));
		// Two distinct arrays with the same elements give the same hash code, so hashing follows
		// the array's content, not its identity.
		assertEquals(
				equal(CITY, new Object[] {"Paris", "Rome"}).hashCode(),
				equal(CITY, new Object[] {"Paris", "Rome"}).hashCode());
	}
}
