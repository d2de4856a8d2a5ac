package com.selsaren.vector;

/**
 * A random access vector that exists only for the duration of a transaction.
 *
 */
public interface ITransientVector extends IRandomAccessVector {

	/** Sorts inplace the values inside this vector. */
	void sortInPlace();

	/** Reverse inplace the values inside this vector. */
	void reverse();

	/**
	 * Transient vectors live only for one transaction and are always reported as heap-allocated.
	 */
	@Override
	default AllocationType getAllocation() {
		return AllocationType.ON_HEAP;
	}
}
