package com.selsaren.vector;

/**
 * Describes the allocation method used for data of an {@link IVector}.
 *
 */
public enum AllocationType {
	/** Vector data is allocated on the java heap */
	ON_HEAP,
	/** Vector data is allocated off heap */
	DIRECT,
	/** Vector data is not allocated in main memory */
	SWAP;
}
