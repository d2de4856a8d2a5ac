package com.selsaren.chunk;

/**
 * An integer chunk that is primitive, not nullable.
 */
public interface IChunkPrimitiveInteger extends IChunkInteger {

	/**
	 * @return the number of values that this array can hold.
	 */
	int getBoundary();

}
