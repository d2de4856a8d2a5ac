/*
 * Wraps two parallel arrays, chunks and column names, as a columnar table. Each cell read goes
 * straight to the chunk for that column at the given row. Column names are resolved to indices
 * through a map built once in the constructor.
 */
package com.selsaren.chunk.array.impl;

import com.selsaren.chunk.IArray;
import com.selsaren.chunk.IChunk;
import com.selsaren.column.IColumnarTable;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Arrays;
import java.util.List;

/**
 *
 * Simple ChunkTable implementation wrapping an array of chunks
 *
 */
public class ChunkArray implements IColumnarTable {
	/**
	 * chunks[i] holds the column named columnNames[i]; the constructor rejects arrays of different
	 * lengths.
	 */
	protected final IChunk<?>[] chunks;
	protected final String[] columnNames;

	protected final TObjectIntMap<String> columnIndex;

	/**
	 * Creates a columnar table to encapsulate a single chunk.
	 *
	 * @param chunk the chunk to wrap
	 * @param name the name of the column
	 * @return a table with a single column
	 */
	public static ChunkArray singleColumn(IChunk<?> chunk, String name) {
		return new ChunkArray(new IChunk[] {chunk}, new String[] {name});
	}

	public ChunkArray(IChunk<?>[] chunks, String[] chunkNames) {
		if (chunks.length != chunkNames.length) {
			throw new IllegalArgumentException(Arrays.toString(chunks) + " do not have the same count than " + Arrays.toString(chunkNames));
		}

		// Setting noEntryValue to -1 makes lookups of unknown names return -1, which both the
		// duplicate check and getColumnIndex rely on.
		this.columnIndex = new TObjectIntHashMap<>(chunkNames.length, /* loadFactor */ 0.5f, /* noEntryValue */ -1);
		for (int c = 0; c < chunkNames.length; c++) {
			// put returns the index already stored for the name, or -1 if there was none. For
			// names {"a","b","a"} it returns 0 at c = 2, so the duplicate is rejected.
			int previousIndex = this.columnIndex.put(chunkNames[c], c);

			// Here we check for duplicate columns in chunkNames
			if (previousIndex != this.columnIndex.getNoEntryValue()) {
				throw new IllegalArgumentException("Duplicate column violation: " + chunkNames[c]);
			}
		}

		this.chunks = chunks;
		this.columnNames = chunkNames;
	}

	@Override
	public boolean isNull(int row, int column) {
		// Neither column nor row is checked here; an out-of-range column throws
		// ArrayIndexOutOfBoundsException.
		return this.chunks[column].isNull(row);
	}

	@Override
	public Object read(int row, int column) {
		return this.chunks[column].read(row);
	}

	@Override
	public boolean readBoolean(int row, int column) {
		return this.chunks[column].readBoolean(row);
	}

	@Override
	public int readInt(int row, int column) {
		return this.chunks[column].readInt(row);
	}

	@Override
	public long readLong(int row, int column) {
		return this.chunks[column].readLong(row);
	}

	@Override
	public double readDouble(int row, int column) {
		return this.chunks[column].readDouble(row);
	}

	@Override
	public float readFloat(int row, int column) {
		return this.chunks[column].readFloat(row);
	}

	@Override
	public IArray getColumn(int column) {
		return this.chunks[column];
	}

	@Override
	public List<String> getColumnNames() {
		// Arrays.asList returns a fixed-size view backed by columnNames, so set calls on it write
		// through to the array.
		return Arrays.asList(this.columnNames);
	}

	@Override
	public int getColumnIndex(String columnName) {
		// Returns -1 for a name that is not in the table.
		return this.columnIndex.get(columnName);
	}
}
