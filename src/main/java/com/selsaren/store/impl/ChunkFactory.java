/*
 * Creates chunks by handing each request to the IChunkCreator given at construction, and reports
 * the allocator, transient flag and allocation settings it was built with. The shorter constructor
 * takes its allocator from Chunks.allocator for the same transient flag, so the allocator and the
 * flag agree.
 */
package com.selsaren.store.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.store.IChunkCreator;
import com.selsaren.store.IChunkFactory;

public class ChunkFactory<T> implements IChunkFactory<T> {
	protected IChunkAllocator allocator;
	protected boolean isTransient;
	protected IAllocationSettings allocationSettings;
	protected IChunkCreator<T> chunkCreator;
	
	public ChunkFactory(IChunkAllocator allocator, boolean isTransient, IAllocationSettings allocationSettings, IChunkCreator<T> chunkCreator) {
		super();
		this.allocator = allocator;
		this.isTransient = isTransient;
		this.allocationSettings = allocationSettings;
		this.chunkCreator = chunkCreator;
	}
	
	public ChunkFactory(boolean isTransient, IAllocationSettings allocationSettings, IChunkCreator<T> chunkCreator) {
		this(Chunks.allocator(isTransient), isTransient, allocationSettings, chunkCreator);
	}

	@Override
	public IChunkAllocator getChunkAllocator() {
		return allocator;
	}

	@Override
	public boolean isTransient() {
		return isTransient;
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return allocationSettings;
	}

	@Override
	public IChunk<T> createChunk(IChunkAllocator allocator, IAllocationSettings allocationSettings, int size) {
		// Passes on the allocator and settings given in the call, not the ones held in the fields;
		// callers who want the stored ones get them from the getters.
		return chunkCreator.createChunk(allocator, allocationSettings, size);
	}
	

}
