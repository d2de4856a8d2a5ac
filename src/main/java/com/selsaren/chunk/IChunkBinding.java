package com.selsaren.chunk;

/**
 * Copies values from a source chunk into a destination chunk.
 */
public interface IChunkBinding {

	/**
	 * Copies length values from the source, starting at sourcePosition, into the destination,
	 * starting at destinationPosition.
	 */
	void copy(int sourcePosition, int destinationPosition, int length);

	/**
	 * Copies the values of size rows, given as (source row, destination row) pairs.
	 *
	 * @param mapping the pairs, 2 * size entries
	 * @param size the number of pairs
	 */
	void transfer(int[] mapping, int size);

}
