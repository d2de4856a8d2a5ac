package com.selsaren.store;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;

/**
 * Interface for components defining how a chunk should be allocated.
 * 
 *
 * @param <T> The type of the chunks created by the current chunk creator
 */
@FunctionalInterface
public interface IChunkCreator<T> {
	/**
	 * Creates a chunk with the provided allocator and settings.
	 * 
	 * @param allocator      the chunk allocator
	 * @param settings       settings for allocation
	 * @param chunkSize      capacity for the allocated chunk
	 */
	IChunk<T> createChunk(IChunkAllocator allocator, IAllocationSettings settings, int chunkSize);

	/** A creator of double chunks. */
	IChunkCreator<Double> DOUBLE_CHUNK_CREATOR =
			(allocator, settings, chunkSize) -> allocator.allocateChunkDouble(chunkSize, false);

	/** A creator of nullable double chunks. */
	IChunkCreator<Double> DOUBLE_NULLABLE_CHUNK_CREATOR =
			(allocator, settings, chunkSize) -> allocator.allocateChunkDouble(chunkSize, true);

	/** A creator of float chunks. */
	IChunkCreator<Float> FLOAT_CHUNK_CREATOR =
			(allocator, settings, chunkSize) -> allocator.allocateChunkFloat(chunkSize, false);

	/** A creator of nullable float chunks. */
	IChunkCreator<Float> FLOAT_NULLABLE_CHUNK_CREATOR =
			(allocator, settings, chunkSize) -> allocator.allocateChunkFloat(chunkSize, true);

	/** A creator of long chunks. */
	IChunkCreator<Long> LONG_CHUNK_CREATOR =
			(allocator, settings, chunkSize) -> allocator.allocateChunkLong(chunkSize, false);

	/** A creator of nullable long chunks. */
	IChunkCreator<Long> LONG_NULLABLE_CHUNK_CREATOR =
			(allocator, settings, chunkSize) -> allocator.allocateChunkLong(chunkSize, true);

	/** A creator of int chunks. */
	IChunkCreator<Integer> INT_CHUNK_CREATOR =
			(allocator, settings, chunkSize) -> allocator.allocateChunkInteger(chunkSize, false);

	/** A creator of nullable int chunks. */
	IChunkCreator<Integer> INT_NULLABLE_CHUNK_CREATOR =
			(allocator, settings, chunkSize) -> allocator.allocateChunkInteger(chunkSize, true);

	/** A creator of object chunks. */
	IChunkCreator<Object> OBJECT_CHUNK_CREATOR =
			(allocator, settings, chunkSize) -> allocator.allocateChunkObject(chunkSize);

	/** A creator of boolean chunks. */
	IChunkCreator<Boolean> BOOLEAN_CHUNK_CREATOR =
			(allocator, settings, chunkSize) -> allocator.allocateChunkBoolean(chunkSize);
}
