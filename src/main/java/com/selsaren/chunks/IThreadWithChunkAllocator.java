package com.selsaren.chunks;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.vector.IVectorAllocator;

/**
 * A thread that keeps its own vector allocators, one per allocation settings, so that the vectors
 * it allocates come from blocks no other thread writes into.
 */
public interface IThreadWithChunkAllocator {

	/**
	 * Returns the vector allocator this thread keeps for the given settings.
	 *
	 * @param allocationSettings the allocation settings
	 * @param isTransient whether the allocator allocates transient vectors
	 * @return the allocator, or null if none was set yet
	 */
	IVectorAllocator getVectorAllocator(IAllocationSettings allocationSettings, boolean isTransient);

	/**
	 * Keeps the given vector allocator for the given settings.
	 *
	 * @param allocationSettings the allocation settings
	 * @param allocator the allocator
	 * @param isTransient whether the allocator allocates transient vectors
	 */
	void setVectorAllocator(IAllocationSettings allocationSettings, IVectorAllocator allocator, boolean isTransient);

}
