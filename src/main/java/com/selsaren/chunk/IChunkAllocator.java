package com.selsaren.chunk;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.vector.IVectorAllocator;

/**
 * An {@link IChunkAllocator} is used to create {@link IChunk} and {@link IVectorChunk}.
 */
public interface IChunkAllocator {
	/**
	 * Creates an id that can be given to {@link IChunk} and {@link IVectorChunk}. This id must share the same uniqueness than
	 * the ones created by this allocator.
	 */
	long createChunkId();

	/**
	 * Returns the {@link IBufferAllocator} that this allocator directly encapsulates.
	 */
	IBufferAllocator getBufferAllocator();

	/**
	 * Returns the {@link INativeMemoryAllocator} that this allocator directly encapsulates.
	 */
	INativeMemoryAllocator getNativeMemoryAllocator();

	/**
	 *
	 * @return the transient allocator
	 */
	IChunkAllocator getTransientAllocator();

	/**
	 * Returns an {@link IVectorAllocator} specific to the settings provided.
	 *
	 * @param settings
	 */
	IVectorAllocator getVectorAllocator(IAllocationSettings settings);

	/**
	 * Allocates a generic chunk of the provided size and binding. The chunk's creation will be performed with default allocation settings.
	 *
	 * @param capacity   The capacity of the created chunk.
	 * @param bindingType
	 * @return The created chunk.
	 *
	 * @throws RuntimeException (leaks are detected, size limit has been reached, etc)
	 */
	IChunk<?> allocateChunk(final int bindingType, final int capacity);

	/**
	 * Allocates a generic chunk of the provided size and binding.
	 * Some values might not be used by specific allocators & the array returned can be sized bigger than what was asked.
	 *
	 * @param capacity   The capacity of the chunk.
	 * @param bindingType   The number of bits of the array.
	 * @param settings   The storage settings of buffer backing the allocated array.
	 * @return The created chunk.
	 *
	 * @throws RuntimeException If anything went wrong during the allocation.
	 */
	IChunk<?> allocateChunk(final int bindingType, final int capacity, final IAllocationSettings settings);

	/**
	 * Allocates a chunk holding an object reference.
	 *
	 * @param capacity The capacity of the created chunk.
	 * @return The created chunk.
	 */
	<K> IChunk<K> allocateChunkObject(int capacity);

	/**
	 * Allocates a chunk holding boolean values.
	 *
	 * @param capacity The capacity of the created chunk.
	 * @return The created boolean chunk.
	 */
	IChunkBoolean allocateChunkBoolean(int capacity);

	/**
	 * Allocates a chunk holding double values.
	 *
	 * @param capacity The capacity of the created chunk.
	 * @param doublesAsFloats
	 *            If the values inserted in this column may be double or float values. If true,
	 *            checks will be performed on read or write value in order to change the value internal type (double
	 *            or float) on demand.
	 *
	 * @return The created chunk.
	 */
	IChunkDouble allocateChunkDouble(int capacity, boolean doublesAsFloats);

	/**
	 * Allocates a chunk holding float values.
	 *
	 * @param capacity The capacity of the created chunk.
	 * @param floatsAsDoubles
	 *            If the values inserted in this column may be double or float values. If true,
	 *            checks will be performed on read or write value in order to change the value internal type (double
	 *            or float) on demand.
	 *
	 * @return The created chunk.
	 */
	IChunkFloat allocateChunkFloat(int capacity, boolean floatsAsDoubles);

	/**
	 * Allocates a non-concurrent integer chunk of the provided size.
	 * All the bits allocated are considered.
	 *
	 * @param capacity The capacity of the created chunk.
	 * @param isIndexUsed True if this chunk will use indexes like managing deletions or being a {@link SharedDictionary}.
	 * @return The created chunk.
	 */
	IChunkInteger allocateChunkInteger(int capacity, boolean isIndexUsed);

	/**
	 * Allocates a non-concurrent integer chunk of the provided size & number of bits.
	 * Only the given bits number will be used.
	 *
	 * @param capacity    The capacity of the created chunk.
	 * @param desiredBits The amount of bits that will be used to fill the buffer.
	 * @return The created chunk.
	 */
	IChunkInteger allocateChunkInteger(int capacity, int desiredBits);

	/**
	 * Allocates a concurrent integer chunk of the provided size & number of bits.
	 * Only the given bits number will be used.
	 *
	 * @param capacity           The capacity of the created chunk
	 * @param desiredNumberOfBits The amount of bits that will be use to fill the buffer.
	 * @return The created chunk.
	 */
	IConcurrentChunkInteger allocateConcurrentChunkInteger(int capacity, int desiredNumberOfBits);

	/**
	 * Allocates a non-concurrent {@link IChunkLong} of the provided size. This method does not allow the allocator to check
	 * if the {@link IChunkLong} could be bound internally to {@link IChunkInteger} or {@link IChunkPrimitiveInteger}.
	 *
	 * @param capacity The capacity of the created chunk. @param isIndexUsed True if this chunk will use indexes
	 *        (like managing deletions or being a {@link SharedDictionary}).
	 * @return The created chunk.
	 */
	IChunkLong allocateChunkLong(int capacity, boolean isIndexUsed);

	/**
	 * Allocates a non-concurrent long chunk of the provided size  and number of bits.
	 * Only the given bits number will be used.
	 *
	 * @param capacity    The capacity of the created chunk.
	 * @param desiredBits The amount of bits that will be use to fill the buffer.
	 * @return The created chunk.
	 */
	IChunkLong allocateChunkLong(int capacity, long desiredBits);

	/**
	 * Allocates a concurrent {@link IConcurrentChunkLong} of the provided size. This method will try to bound internally
	 * to optimized {@link IConcurrentChunkInteger}.
	 *
	 * @param capacity           The capacity of the created chunk.
	 * @param desiredNumberOfBits The amount of bits that will be use to fill the buffer.
	 * @return The created chunk.
	 */
	IConcurrentChunkLong allocateConcurrentChunkLong(int capacity, long desiredNumberOfBits);

	/**
	 * Allocates a non-concurrent {@link IChunkPositiveInteger} of the provided size. This method will try to bound internally
	 * to optimized {@link IChunkPrimitiveInteger}.
	 *
	 * @param capacity           The capacity of the created chunk.
	 * @param desiredNumberOfBits The amount of bits that will be use to fill the buffer.
	 * @return The created chunk.
	 */
	IChunkPositiveInteger allocateChunkPositiveInteger(int capacity, int desiredNumberOfBits);

	/**
	 * Allocates an {@link IVectorChunk} with the provided settings.
	 * Note: the {@link IAllocationSettings#getId()} will be ignored. Instead the
	 * generated id will be specific to this allocator (see {@link #createChunkId()}).
	 *
	 * @param capacity The capacity of the chunk.
	 * @param settings The settings for the vector allocation.
	 * @return The created chunk.
	 */
	IVectorChunk allocateChunkVector(int capacity, IAllocationSettings settings);

}
