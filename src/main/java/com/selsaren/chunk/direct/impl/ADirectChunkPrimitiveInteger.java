package com.selsaren.chunk.direct.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.store.IChunkFactory;

/**
 * Base of the chunks storing ints on a fixed number of bits in native memory.
 */
public abstract class ADirectChunkPrimitiveInteger extends ADirectChunk<Integer> implements IChunkPrimitiveInteger {

	private static final long serialVersionUID = 1L;

	/** The number of rows of the chunk. */
	protected final int chunkSize;

	/**
	 * Allocates the memory of the chunk, zeroed.
	 *
	 * @param chunkSize the number of rows
	 * @param size the size of the memory, in bytes
	 * @param allocator the allocator of the native memory
	 */
	protected ADirectChunkPrimitiveInteger(final int chunkSize, final int size, final INativeMemoryAllocator allocator) {
		// The row count is kept apart from the byte size because the bytes per row depend on the
		// subclass's number of bits.
		super(size, allocator);
		this.chunkSize = chunkSize;
	}

	/**
	 * Allocates the memory of the chunk, with every byte set to the given one.
	 *
	 * @param chunkSize the number of rows
	 * @param size the size of the memory, in bytes
	 * @param initialValue the value of every byte
	 * @param allocator the allocator of the native memory
	 */
	protected ADirectChunkPrimitiveInteger(final int chunkSize, final int size, final byte initialValue,
			final INativeMemoryAllocator allocator) {
		super(size, initialValue, allocator);
		this.chunkSize = chunkSize;
	}

	@Override
	public int capacity() {
		return this.chunkSize;
	}

	/**
	 * Whether the given value can be stored in this chunk; a value that cannot be stored is never
	 * found in it. Chunks of fewer bits than an int narrow this.
	 *
	 * @param value the value
	 * @return true when the chunk can hold the value
	 */
	protected boolean inRange(final int value) {
		return true;
	}

	@Override
	public boolean equals(final int position, final int value) {
		// A value the chunk cannot hold is never stored, so it never compares equal here.
		return readInt(position) == value;
	}

	@Override
	public IChunk<Integer> compress(final IRowMapping mapping, final int[] out, final int newMaxSize,
			final IChunkFactory<Integer> underlyingChunkCreator) {
		// The new chunk is built by the shared helper through the given factory, not by this
		// chunk.
		return ChunkCompressionUtil.compressChunkInteger(this, mapping, out, newMaxSize, underlyingChunkCreator);
	}

}
