package com.selsaren.chunk.array.impl;

import com.selsaren.chunk.IChunkBinding;
import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.impl.AChunkPositiveInteger;
import com.selsaren.chunk.impl.ChunkSingleInteger;
import com.selsaren.chunk.impl.Chunks;

/**
 * Chunk of positive integers backed by a primitive chunk sized to the order of its values.
 *
 *
 */
public class ArrayChunkPositiveInteger extends AChunkPositiveInteger {

	/**
	 * Default constructor.
	 */
	public ArrayChunkPositiveInteger() {
		super();
	}

	/**
	 * Constructor.
	 *
	 * @param capacity Capacity of the chunk.
	 */
	public ArrayChunkPositiveInteger(final int capacity) {
		this(capacity, 0);
	}

	public ArrayChunkPositiveInteger(final int capacity, final int order) {
		super(newChunk(capacity, order));
	}

	/**
	 * Creates the narrowest primitive chunk able to store values of the given bit order.
	 */
	public static IChunkPrimitiveInteger newChunk(int capacity, int order) {
		// Order zero means every value is 0, so a single-value chunk is enough.
		if (order <= 0) {
			return new ChunkSingleInteger(capacity, 0);
		}
		if (order <= 1) {
			return new ArrayChunkBits(capacity);
		}
		if (order <= 2) {
			return new ArrayChunkQuad(capacity);
		}
		if (order <= 4) {
			return new ArrayChunkHexa(capacity);
		}
		if (order <= 8) {
			return new ArrayChunkBytes(capacity);
		}
		if (order <= 16) {
			return new ArrayChunkShorts(capacity);
		}
		if (order <= 24) {
			return new ArrayChunkTriBytes(capacity);
		}
		if (order <= 31) {
			return new ArrayChunkInteger(capacity);
		}
		// Orders above 31 cannot be stored as non-negative ints.
		throw new IllegalArgumentException("The maximum order for native primitive chunks is 31: " + order);
	}

	@Override
	public IChunkPrimitiveInteger upgrade(int order) {
		final IChunkPrimitiveInteger previous = getInternalChunk();
		// Only grows; a lower or equal order returns the current chunk unchanged.
		if (order > previous.getOrder()) {
			final IChunkPrimitiveInteger newChunk = newChunk(capacity(), order);
			// An order-0 chunk holds only zeros, which the new zeroed chunk already has, so the
			// copy is skipped.
			if (previous.getOrder() > 0) {
				final IChunkBinding binding = Chunks.bind(previous, newChunk);
				binding.copy(0, 0, capacity());
			}
			return newChunk;
		} else {
			return previous;
		}
	}

}
