/*
 * Builds a column table over two tombstone chunk sets and checks that reducing its capacity to 16
 * returns 16. The anonymous subclass returns null from each of its hooks.
 */
package com.selsaren.store.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.function.IntPredicate;

import org.junit.jupiter.api.Test;

import com.selsaren.store.IChunkFactory;

import gnu.trove.list.TIntList;

/** The chunk sets of a column table, as they grow, shrink and get destroyed. */
public class AColumnChunkSetTest {

	@Test
	public void testShrinkPastDestroyedChunkSets() {
		final ChunkSet dead = AColumnChunkSet.TombStoneChunkSet.INSTANCE;
		// Both slots of the initial array hold the same tombstone instance, so every chunk set the
		// table starts with is already destroyed.
		final AColumnChunkSet table = new AColumnChunkSet(4, 15, new ChunkSet[] {dead, dead}) {
			@Override
			protected ChunkSet allocateChunkSet() {
				return null;
			}

			@Override
			protected Runnable onDestroyCallback(int chunkId) {
				return null;
			}

			@Override
			protected TIntList getOffHeapVectorFields() {
				return null;
			}

			@Override
			protected IChunkFactory<?>[] createChunkFactories() {
				return null;
			}

			@Override
			protected IntPredicate freeRowPredicate(int chunkId) {
				return null;
			}

			@Override
			protected String getColumnName(int columnIndex) {
				return null;
			}
		};
		assertEquals(16, table.reduceCapacity(16));
	}

}
