package com.selsaren.vector;

import com.selsaren.chunk.IAllocationSettings;

/**
 * Allocates vectors following given allocation settings.
 */
public interface IVectorAllocator {

	/**
	 * Returns the settings vectors are allocated with.
	 *
	 * @return the allocation settings
	 */
	IAllocationSettings getAllocationSettings();

	/**
	 * Returns the type of the components of the allocated vectors.
	 *
	 * @return the component type
	 */
	default int getComponentType() {
		// Read from the settings on each call, so it always follows getAllocationSettings.
		return getAllocationSettings().getComponentType();
	}

	/**
	 * Allocates a new vector.
	 *
	 * @param length the length of the vector
	 * @return the new vector
	 */
	IVector allocateNewVector(int length);

	/**
	 * Allocates a new vector holding the values of the given one.
	 *
	 * @param toCopy the vector to copy, possibly null
	 * @return the copy, or null for a null vector
	 */
	IVector copy(IVector toCopy);

	/**
	 * Moves the given vector into new memory, if this allocator permits it.
	 *
	 * @param vector the vector to move
	 */
	void reallocateVector(IVector vector);

	/**
	 * Releases the memory this allocator holds for vectors it has not handed out yet.
	 */
	default void release() {
	}

}
