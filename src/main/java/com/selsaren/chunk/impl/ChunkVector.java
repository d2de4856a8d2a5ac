package com.selsaren.chunk.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IVectorChunk;
import com.selsaren.vector.IVector;

/**
 * A chunk of vectors, allocated with given allocation settings.
 */
public class ChunkVector extends ChunkObject<IVector> implements IVectorChunk {

	private static final long serialVersionUID = 1L;

	/** The settings the vectors of this chunk are allocated with. */
	protected final IAllocationSettings allocationSettings;

	/** Whether the chunk is temporary. */
	protected final boolean isTransient;

	/**
	 * Creates a chunk of null vectors.
	 *
	 * @param capacity the number of rows
	 * @param allocationSettings the settings the vectors are allocated with
	 * @param isTransient whether the chunk is temporary
	 */
	public ChunkVector(final int capacity, final IAllocationSettings allocationSettings, final boolean isTransient) {
		// The capacity goes to ChunkObject. The settings and the flag are only held here and
		// returned by their getters.
		super(capacity);
		this.allocationSettings = allocationSettings;
		this.isTransient = isTransient;
	}

	@Override
	public boolean isTransient() {
		return this.isTransient;
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return this.allocationSettings;
	}

	@Override
	public void writeVector(final int position, final IVector value) {
		// The vector is stored through the generic object write, under the same rules as
		// write(position, value).
		write(position, value);
	}

}
