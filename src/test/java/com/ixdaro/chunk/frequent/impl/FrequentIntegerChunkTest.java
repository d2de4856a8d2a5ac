/*
 * Checks that a frequent-value integer chunk, searched with a version chunk whose rows all read 0,
 * finds both its exception row and its frequent-value rows, whether it is searched for one value,
 * for a set holding only the exception, or for a set holding both values.
 */
package com.ixdaro.chunk.frequent.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selsaren.bitmap.impl.Bitmap;
import com.selsaren.chunk.array.impl.ArrayChunkInteger;
import com.selsaren.chunk.array.impl.ArrayChunkLong;
import com.selsaren.chunk.impl.HashMapRowMapping;

import java.util.Set;

import org.junit.jupiter.api.Test;

class FrequentIntegerChunkTest {

	@Test
	void transactionSetSearchesSeeRowsOfVersionZero() {
		// Four rows of 5, but row 1 holds 7; every row has version 0.
		final HashMapRowMapping mapping = new HashMapRowMapping(1, 4);
		// Row 1 points at index 0 of the exception chunk {7}, so the chunk reads 5, 7, 5, 5.
		mapping.map(1, 0);
		final FrequentIntegerChunk chunk = new FrequentIntegerChunk(4, new ArrayChunkInteger(new int[] {7}), 5, mapping);
		final ArrayChunkLong version = new ArrayChunkLong(4);

		final Bitmap equal = new Bitmap();
		chunk.findRowsInTransactionEqualTo(7, version, 0, 4, null, 0, equal);
		assertEquals(1, equal.cardinality());

		final Bitmap explicit = new Bitmap();
		chunk.findRowsInTransactionInSet(Set.of(7), version, 0, 4, null, 0, explicit);
		// A one-value set must match the same rows as the equality search, here only row 1.
		assertEquals(equal, explicit);

		final Bitmap all = new Bitmap();
		// The set {5, 7} holds both the frequent value and the exception, so each of the four rows
		// matches.
		chunk.findRowsInTransactionInSet(Set.of(5, 7), version, new Bitmap(), 0, 4, null, 0, all);
		assertEquals(4, all.cardinality());
	}

}
