package com.ixdaro.chunks.cells.impl;

import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.chunk.IChunk;

/**
 * A cursor over a chunk: values are copied with the type of the chunk.
 */
public class ChunkCursor extends ObjectArrayCursor {

	/** The chunk read and written. */
	protected final IChunk<?> chunk;

	/**
	 * Creates a cursor at the first row of the chunk.
	 *
	 * @param chunk the chunk read and written
	 */
	public ChunkCursor(final IChunk<?> chunk) {
		// The chunk serves as both the array read and the array written.
		super(chunk);
		this.chunk = chunk;
	}

	@Override
	public void copyInto(final IWritableCell destination) {
		// Goes through the chunk's own copy, keeping its value type, instead of the Object path of
		// ReadableArrayCursor.
		this.chunk.copyInto(this.position, destination);
	}

}
