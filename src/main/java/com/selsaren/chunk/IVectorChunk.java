package com.selsaren.chunk;

import com.selsaren.vector.IVector;

/**
 * Interface for chunks storing {@link IVector}s.
 */
public interface IVectorChunk extends IVectorArrayWriter, ICanCollectVectors<IVector> {

	/**
	 * Binding type code reported for vector chunks.
	 */
	@Override
	default int getBindingType() {
		return 128;
	}

	/**
	 * Writes an {@link IVector} to the chunk.
	 *
	 * @param position Position to write the vector at.
	 * @param value Value to write as an {@link IVector}.
	 */
	void writeVector(int position, IVector value);

	@Override
	default boolean canCollectVectors() {
		return true;
	}

}
