package com.selsaren.chunk.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunkBoolean;
import com.selsaren.chunk.IVectorChunk;
import com.selsaren.vector.IVector;

/**
 * A chunk of vectors with a mark on each row, read and written as the boolean of the row.
 */
public class ChunkMarkedVector extends ChunkMarked<IVector> implements IVectorChunk {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a chunk of vectors with their marks.
	 *
	 * @param chunk the vectors
	 * @param marks the marks, as many as vectors
	 */
	public ChunkMarkedVector(final IVectorChunk chunk, final IChunkBoolean marks) {
		super(chunk, marks);
	}

	@Override
	public boolean isTransient() {
		// The constructor takes only an IVectorChunk and passes it to the super class, which is
		// what lets this cast hold.
		return ((IVectorChunk) this.chunk).isTransient();
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return ((IVectorChunk) this.chunk).getAllocationSettings();
	}

	/**
	 * Only the vector is written here; the mark of the row is left as it was.
	 */
	@Override
	public void writeVector(final int position, final IVector value) {
		((IVectorChunk) this.chunk).writeVector(position, value);
	}

}
