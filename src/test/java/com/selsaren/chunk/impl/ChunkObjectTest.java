/*
 * Checks an object chunk that keeps one reference per row, a read-only chunk that shows an int
 * chunk as longs, the ids that vector allocation settings get, and the shared tombstone chunk that
 * stands for a destroyed chunk. Each test builds its own values and the tests share no state.
 */
package com.selsaren.chunk.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.memory.DiscardedDataException;
import com.selsaren.chunk.array.impl.ArrayChunkInteger;
import com.selsaren.store.Types;

import org.junit.jupiter.api.Test;

/**
 * Object chunks, chunks wrapping another chunk, and the settings of vector chunks.
 */
class ChunkObjectTest {

	@Test
	void objectAndWrapperChunks() {
		final ChunkObject<String> objects = new ChunkObject<>(4);
		objects.write(1, "x");
		assertEquals("x", objects.read(1));
		assertTrue(objects.isNull(0));
		// After freeRow the row reads as null again, the same as row 0, which was never written.
		objects.freeRow(1);
		assertTrue(objects.isNull(1));

		final ArrayChunkInteger ints = new ArrayChunkInteger(new int[] {1, -2, 3});
		final WrapperChunkInteger longs = new WrapperChunkInteger(ints);
		// Each int is widened to a long, so -2 stays -2, and read gives the same value boxed as a
		// Long.
		assertEquals(-2L, longs.readLong(1));
		assertEquals(Long.valueOf(3), longs.read(2));
		// The wrapper only reads, so a write through it throws.
		assertThrows(UnsupportedOperationException.class, () -> longs.writeLong(0, 1L));
	}

	@Test
	void vectorSettingsAndTombstones() {
		// Equal settings share their id, other settings get another one.
		assertEquals(VectorsAllocationSettings.createDouble(16).getId(), VectorsAllocationSettings.createDouble(16).getId());
		assertNotEquals(VectorsAllocationSettings.createDouble(16).getId(), VectorsAllocationSettings.createDouble(32).getId());
		assertThrows(IllegalArgumentException.class, () -> new VectorsAllocationSettings(null, 16, Types.TYPE_DOUBLE_ARRAY));

		// A destroyed chunk is dead and its values are gone.
		assertTrue(TombStoneChunk.OBJECT_INSTANCE.isDead());
		assertThrows(DiscardedDataException.class, () -> TombStoneChunk.OBJECT_INSTANCE.read(0));
	}

}
