package com.selsaren.chunk;

/**
 * A chunk of non-negative ints that widens its storage when a written value needs more bits.
 */
public interface IChunkPositiveInteger extends IChunkPrimitiveInteger {

	/**
	 * Returns the chunk that currently stores the values, sized for the widest value written so far.
	 *
	 * @return the internal chunk
	 */
	IChunkPrimitiveInteger getInternalChunk();

}
