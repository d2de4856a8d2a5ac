package com.selsaren.vector;

/**
 * A {@link IBlockVector} is an {@link IReleasableVector} backed by a block.
 *
 */
public interface IBlockVector<B extends IBlock> extends IReleasableVector {

	/**
	 * @return the position of the vector.
	 */
	long getPosition();

	/**
	 * @return the volatile position of the vector.
	 */
	long getPositionVolatile();

	/**
	 * @return the block containing the vector value
	 */
	B getBlock();

	/**
	 * @return the block containing the vector value in the context of a volatile read
	 */
	B getBlockVolatile();

	/**
	 * Checks the validity of an index with respect to the vector size and returns the (adjusted) validated index value.
	 *
	 * @param index the index to check (negative values are considered as indexing from the end of the vector)
	 * @param size the size of the vector
	 *
	 * @return an adjusted positive index
	 *
	 * @throws IndexOutOfBoundsException if the index is outside the valid range
	 */
	int checkIndex(int index, int size) throws IndexOutOfBoundsException;

	/**
	 * A block-backed vector shares its block's allocation, so the answer changes if the block is
	 * swapped.
	 */
	@Override
	default AllocationType getAllocation() {
		return this.getBlock().getAllocation();
	}
}
