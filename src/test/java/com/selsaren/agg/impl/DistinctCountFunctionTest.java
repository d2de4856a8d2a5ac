/*
 * Checks that the distinct count history counts each non-null value once and skips nulls. It also
 * checks that a clone can take more values and be merged back into its source, and that removals
 * are refused here and left to the variant that supports them.
 */
package com.selsaren.agg.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.selsaren.agg.IHistory;
import com.selsaren.store.Types;

/** The distinct count function and its history. */
public class DistinctCountFunctionTest {

	@Test
	public void testDistinctCount() {
		final DistinctCountFunction function = new DistinctCountFunction();
		assertEquals(Types.TYPE_LONG_NULLABLE, function.getAggregatedType(new int[] {Types.TYPE_STRING}));

		final IHistory first = function.createHistory(Types.TYPE_STRING);
		assertNull(first.getContent());
		first.contribute(false, "a");
		first.contribute(false, "a");
		first.contribute(false, (Object) null);
		// Two "a" and a null give 1, since the repeat and the null add nothing.
		assertEquals(1L, first.getContent());

		final IHistory second = first.clone();
		second.contribute(false, "b");
		first.merge(false, second);
		// second holds a and b, so the merge leaves first with 2 distinct values, and second stays
		// at 2.
		assertEquals(2L, first.getContent());
		assertEquals(2L, second.getContent());

		// Removing needs the counting variant
		assertThrows(UnsupportedOperationException.class, () -> first.contribute(true, "a"));
		assertTrue(function.withRemovalSupport() instanceof DistinctCountSupportingRemovalsFunction);
	}

}
