package com.selsaren.vector.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.vector.IVectorAllocator;

/**
 * 
 * A vector allocator for a specific memory block class.
 *
 */
public abstract class AVectorAllocator implements IVectorAllocator {

	/** Size setting for the allocator */
	final protected IAllocationSettings allocationSettings;
	
	/**
	 * Constructs the allocator.
	 * 
	 * @param allocationSettings The allocation settings for the allocator
	 */
	protected AVectorAllocator(IAllocationSettings allocationSettings) {
		// The settings are kept as given and returned unchanged to callers such as block
		// allocators reading the block size.
		this.allocationSettings = allocationSettings;
	}
	
	@Override
	public IAllocationSettings getAllocationSettings() {
		return allocationSettings;
	}
}
