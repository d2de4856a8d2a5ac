/*
 * Exercises chunk sets that hold records column by column. The first test writes four rows, each
 * between writeStarted and writeComplete, then reads them back by cell, by iteration and by an
 * equality search into a bitmap. The second fills a 1024-row chunk set, frees three rows in four,
 * compresses what is left into a sparse chunk set, and checks that equality searches still find
 * the kept rows.
 */
package com.selsaren.store.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.selsaren.bitmap.impl.Bitmap;
import com.selsaren.store.Types;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.RecordFormat;

import gnu.trove.map.hash.TIntIntHashMap;

/** A chunk set holding a block of records, column by column. */
public class ChunkSetRecordBlockTest {

	@Test
	public void testWriteReadAndFind() {
		final RecordFormat format = new RecordFormat(new String[] {"name", "count"}, Types.TYPE_STRING, Types.TYPE_INT);
		final ChunkSetRecordBlock block = new ChunkSetRecordBlock(format, 16);
		final int[] fields = {0, 1};
		final String[] names = {"a", "b", "a", "c"};
		for (int i = 0; i < names.length; i++) {
			block.writeStarted(i);
			// Copies fields 0 and 1 of the new record into the same fields of row i; count is i *
			// 10, so row 2 holds 20.
			block.copy(format.newRecord(names[i], i * 10), fields, i, fields);
			block.writeComplete(i);
		}
		assertEquals(4, block.size());
		assertEquals("c", block.read(3, 0));
		assertEquals(20, block.readInt(2, 1));

		final List<Object> read = new ArrayList<>();
		for (final IRecordReader record : block) {
			read.add(record.read(0));
		}
		assertEquals(List.of("a", "b", "a", "c"), read);

		final Bitmap rows = new Bitmap();
		block.findRowsEqualTo(0, "a", 0, 16, block.size(), rows);
		final List<Integer> found = new ArrayList<>();
		rows.forEachBit(found::add);
		assertArrayEquals(new Object[] {0, 2}, found.toArray());
		assertTrue(block.getCapacity() >= 4);
	}

	@Test
	public void testFindRowsAfterGarbageCollection() {
		final RecordFormat format = new RecordFormat(new String[] {"id", "price", "key"}, Types.TYPE_INT, Types.TYPE_DOUBLE_NULLABLE, Types.TYPE_OBJECT);
		final ChunkSet chunkSet = new ChunkSet(ChunkSetRecordBlock.transientChunkCreator(format, null, new TIntIntHashMap()), 1024, 3);
		for (int row = 0; row < 1024; row++) {
			// Id and key both come from row % 7, so a search on either column selects the same
			// rows; price is null on even rows.
			chunkSet.writeInt(row, 0, row % 7);
			chunkSet.write(row, 1, row % 2 == 0 ? null : (double) row);
			chunkSet.write(row, 2, "k" + row % 7);
		}
		for (int row = 0; row < 1024; row++) {
			if (row % 4 != 0) {
				chunkSet.freeRow(row);
			}
		}
		final ChunkSet sparse = chunkSet.collectGarbageAndCompress(1024, row -> row % 4 != 0);
		assertTrue(sparse.isSparseChunkSet());
		final Bitmap keys = new Bitmap();
		sparse.findRowsEqualTo(2, "k3", 0, 1024, 0, keys);
		// Kept rows are 4k for k from 0 to 255; key k3 needs 4k % 7 == 3, that is k % 7 == 6, so k
		// = 6, 13, ..., 251, which makes 36 rows.
		assertEquals(36, keys.cardinality());
		final Bitmap ids = new Bitmap();
		sparse.findRowsEqualTo(0, 3, 0, 1024, 0, ids);
		assertEquals(keys, ids);
	}

}
