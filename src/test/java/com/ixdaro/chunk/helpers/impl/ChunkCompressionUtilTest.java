/*
 * Checks which chunk compress picks for a given content, and that it reads back the same values.
 * Each call takes a row mapping, a flat array of (row, target index) pairs, the capacity and a
 * chunk factory. The chunks cover single values, values crowded around 5, values in a narrow
 * range, all nulls, and ten sparse rows. One test switches frequency compression off through a
 * global property, which is reset after each test.
 */
package com.ixdaro.chunk.helpers.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.chunk.frequent.impl.FrequentIntegerChunk;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.array.impl.ArrayChunkBoolean;
import com.selsaren.chunk.array.impl.ArrayChunkInteger;
import com.selsaren.chunk.array.impl.ArrayChunkIntegerNullable;
import com.selsaren.chunk.impl.ChunkOffsetInteger;
import com.selsaren.chunk.impl.ChunkSingleBoolean;
import com.selsaren.chunk.impl.ChunkSingleInteger;
import com.selsaren.chunk.impl.ChunkSingleObject;
import com.selsaren.chunk.impl.HashMapRowMapping;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.chunk.impl.SparseChunk;
import com.selsaren.store.IChunkCreator;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.ChunkFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Compressing a chunk picks a single-value, frequent-value, order-reduced or sparse chunk that
 * reads the same values.
 */
class ChunkCompressionUtilTest {

	private static final int SIZE = 1024;

	private final IChunkFactory<Integer> factory = new ChunkFactory<>(false, null, IChunkCreator.INT_CHUNK_CREATOR);

	@AfterEach
	void clearProperty() {
		// compressionChoices sets this property to 0. Without this reset, a test that runs after
		// it would compress with frequency compression off.
		PropertyRegistry.clear(IxdaRoProperty.ENABLED_FREQUENCY_COMPRESSIONS_PROPERTY);
	}

	/**
	 * Builds the pairs (i, i) for each row, laid out flat. For 3 rows this gives {0, 0, 1, 1, 2,
	 * 2}.
	 */
	private static int[] identity(final int rows) {
		final int[] mapping = new int[2 * rows];
		for (int i = 0; i < rows; ++i) {
			mapping[2 * i] = i;
			mapping[2 * i + 1] = i;
		}
		return mapping;
	}

	/**
	 * Compares the values row by row through readInt, so any compressed form passes as long as
	 * each row reads the same.
	 */
	private static void assertSameValues(final IChunk<Integer> expected, final IChunk<Integer> actual, final int rows) {
		for (int i = 0; i < rows; ++i) {
			assertEquals(expected.readInt(i), actual.readInt(i), "row " + i);
		}
	}

	/** Mostly 5, with 24 rows far away from it. */
	private static ArrayChunkInteger mostlyFive() {
		final ArrayChunkInteger chunk = new ArrayChunkInteger(SIZE, 5);
		for (int i = 0; i < 24; ++i) {
			// Rows 3, 43, ..., 923 (the last is 40 * 23 + 3) get 1,000,000,000 up to
			// 1,000,000,023. The other 1000 rows stay 5.
			chunk.writeInt(40 * i + 3, 1_000_000_000 + i);
		}
		return chunk;
	}

	@Test
	void compressesAFrequentValueChunk() {
		final ArrayChunkInteger chunk = mostlyFive();
		final IChunk<Integer> compressed = chunk.compress(IdentityRowMapping.INSTANCE, identity(SIZE), SIZE, this.factory);
		assertInstanceOf(FrequentIntegerChunk.class, compressed);
		// The compressed chunk keeps the full capacity of 1024 rows.
		assertEquals(SIZE, compressed.capacity());
		assertSameValues(chunk, compressed, SIZE);
	}

	@Test
	void compressionChoices() {
		// Every row alike: a single value.
		final IChunk<Integer> single = new ArrayChunkInteger(SIZE, 7)
				.compress(IdentityRowMapping.INSTANCE, identity(SIZE), SIZE, this.factory);
		assertInstanceOf(ChunkSingleInteger.class, single);
		assertEquals(7, single.readInt(SIZE - 1));

		// Too many distinct values for a frequent one: the values keep 8 bits above their minimum.
		final ArrayChunkInteger spread = new ArrayChunkInteger(SIZE);
		for (int i = 0; i < SIZE; ++i) {
			// Each value from 100 to 355 appears four times. The largest offset above the minimum
			// is 355 - 100 = 255, which fits in 8 bits.
			spread.writeInt(i, 100 + i % 256);
		}
		final IChunk<Integer> reduced = spread.compress(IdentityRowMapping.INSTANCE, identity(SIZE), SIZE, this.factory);
		assertInstanceOf(ChunkOffsetInteger.class, reduced);
		assertSameValues(spread, reduced, SIZE);

		// With frequency compression switched off, values needing 31 bits leave the chunk as it is.
		PropertyRegistry.set(IxdaRoProperty.ENABLED_FREQUENCY_COMPRESSIONS_PROPERTY, 0);
		final ArrayChunkInteger mostlyFive = mostlyFive();
		// When no compressed form is chosen, compress hands back the very same chunk instance.
		assertSame(mostlyFive, mostlyFive.compress(IdentityRowMapping.INSTANCE, identity(SIZE), SIZE, this.factory));

		// No row kept from a boolean chunk: a single false value.
		final IChunk<Boolean> none = new ArrayChunkBoolean(SIZE).compress(IdentityRowMapping.INSTANCE, new int[0], SIZE, null);
		assertInstanceOf(ChunkSingleBoolean.class, none);
		assertFalse(none.readBoolean(0));
	}

	@Test
	void nullsAndSparseRows() {
		// Only nulls: a single null value.
		final ArrayChunkIntegerNullable nulls = new ArrayChunkIntegerNullable(SIZE);
		for (int i = 0; i < SIZE; ++i) {
			nulls.write(i, null);
		}
		final IChunk<Integer> allNull = nulls.compress(IdentityRowMapping.INSTANCE, identity(SIZE), SIZE, this.factory);
		assertInstanceOf(ChunkSingleObject.class, allNull);
		assertTrue(allNull.isNull(3));

		// Ten rows kept out of the chunk: a sparse chunk reads them through the row mapping.
		final ArrayChunkInteger chunk = new ArrayChunkInteger(SIZE);
		final HashMapRowMapping mapping = new HashMapRowMapping(10, SIZE);
		final int[] kept = new int[20];
		for (int i = 0; i < 10; ++i) {
			// Rows 0, 100, ..., 900 hold 0, 1000, ..., 9000. Row 100 * i maps to index i, and kept
			// lists the same pairs in the layout that identity builds.
			chunk.writeInt(100 * i, 1000 * i);
			mapping.map(100 * i, i);
			kept[2 * i] = 100 * i;
			kept[2 * i + 1] = i;
		}
		final IChunk<Integer> sparse = chunk.compress(mapping, kept, SIZE, this.factory);
		assertInstanceOf(SparseChunk.class, sparse);
		for (int i = 0; i < 10; ++i) {
			// Values are read back by their original row number, so row 300 reads 3000.
			assertEquals(1000 * i, sparse.readInt(100 * i));
		}
	}

}
