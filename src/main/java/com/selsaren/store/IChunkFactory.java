package com.selsaren.store;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;

/**
 * Interface for components able to create chunks. Chunks are the low level column data structures,
 * used to store and manipulate data.
 * 
 *
 * @param <T> The type of the chunks created by the current factory
 */
public interface IChunkFactory<T> extends IChunkCreator<T> {

	/**
	 * Returns the allocator used by the current factory.
	 * 
	 * @return the allocator
	 * 
	 * @see IChunkAllocator
	 */
	IChunkAllocator getChunkAllocator();

	/**
	 * @return the allocation settings used by the current factory
	 */
	IAllocationSettings getAllocationSettings();

	/**
	 * Returns whether the current factory creates temporary chunks.
	 * 
	 * @return {@code true} if chunks created by the current factory are meant to be temporary chunks.
	 */
	boolean isTransient();

	/**
	 * Creates a {@link IChunk chunk} with the allocator and allocation settings of the current factory.
	 * 
	 * @param size capacity for the allocated chunk
	 */
	default IChunk<T> createChunk(int size){
		// Supplies the factory's own allocator and settings, so callers only give a size and every
		// chunk from one factory shares them.
		return createChunk(getChunkAllocator(), getAllocationSettings(), size);
	}

}
