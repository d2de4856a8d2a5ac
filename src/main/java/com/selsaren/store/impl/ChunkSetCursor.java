/*
 * Reads one row at a time across several chunks. moveToRow turns a logical row into a physical row
 * through the IRowMapping, and each read then takes a column position, picks that chunk and reads
 * it at the stored physical row. moveToRow must be called before any read; until then physicalRow
 * is 0.
 */
package com.selsaren.store.impl;

import com.ixdaro.table.ITableCursor;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IRowMapping;

public class ChunkSetCursor implements ITableCursor {

	protected final IChunk<?>[] underlyingChunks;
	private final IRowMapping mapping;

	private int physicalRow;

	public ChunkSetCursor(IChunk<?>[] underlyingChunks, IRowMapping mapping) {
		this.underlyingChunks = underlyingChunks;
		this.mapping = mapping;
	}

	@Override
	public void moveToRow(final int row) {
		// Only the mapped row is kept; the logical row is not stored.
		this.physicalRow = mapping.get(row);
	}

	@Override
	public boolean isNull(final int position) {
		return this.underlyingChunks[position].isNull(physicalRow);
	}

	@Override
	public Object read(final int position) {
		return this.underlyingChunks[position].read(physicalRow);
	}

	@Override
	public boolean readBoolean(final int position) {
		return this.underlyingChunks[position].readBoolean(physicalRow);
	}

	@Override
	public int readInt(final int position) {
		return this.underlyingChunks[position].readInt(physicalRow);
	}

	@Override
	public long readLong(final int position) {
		return this.underlyingChunks[position].readLong(physicalRow);
	}

	@Override
	public double readDouble(final int position) {
		return this.underlyingChunks[position].readDouble(physicalRow);
	}

	@Override
	public float readFloat(final int position) {
		return this.underlyingChunks[position].readFloat(physicalRow);
	}

}
