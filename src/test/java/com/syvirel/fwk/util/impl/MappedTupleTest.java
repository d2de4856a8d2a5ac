/*
 * Checks that containsValue(null) tracks the tuple's current contents: true while slot 1 holds
 * null, false after put replaces it with "y", and false for the tuple enriched with key c and
 * value z.
 */
package com.syvirel.fwk.util.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Values searched in mapped tuples. */
public class MappedTupleTest {

	@Test
	public void containsNullValue() {
		final MappedTupleFactory factory = new MappedTupleFactory("a", "b");
		final MappedTuple tuple = factory.create("x", null);
		assertTrue(tuple.containsValue(null));
		tuple.put(1, "y");
		assertFalse(tuple.containsValue(null));
		assertFalse(factory.getEnricher(List.of("c")).enrich(tuple, "z").containsValue(null));
	}
}
