package com.selsaren.chunk;

/**
 * A chunk whose values carry a decoration.
 *
 * @param <D> the type of the decorated values
 * @param <K> the type of the plain values
 */
public interface IDecoratedChunk<D, K> extends IDecoratedArray<D, K>, IChunk<K> {

	/**
	 * Copies the decorated values of size rows into the given chunk.
	 *
	 * @param destination the chunk receiving the decorated values
	 * @param rowsMapping (source row, destination row) pairs, 2 * size entries
	 * @param size the number of rows to copy
	 */
	void transferDecoratedValues(IChunk<?> destination, int[] rowsMapping, int size);

}
