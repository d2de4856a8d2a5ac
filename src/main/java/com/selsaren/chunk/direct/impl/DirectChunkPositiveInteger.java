package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkBinding;
import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.AChunkPositiveInteger;
import com.selsaren.chunk.impl.ChunkSingleInteger;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IChunkFactory;

/**
 * Integer Column Direct Chunk.
 *
 * @see IChunkPrimitiveInteger
 */
public class DirectChunkPositiveInteger extends AChunkPositiveInteger {

	/** Memory allocator (kept after creation to use for upgrades) */
	protected final INativeMemoryAllocator allocator;
	/**
	 * Default constructor, using the default native memory allocator.
	 */
	public DirectChunkPositiveInteger() {
		// This constructor sets no internal chunk itself; it only uses the default native
		// allocator for later upgrades.
		this.allocator = Chunks.allocator().getNativeMemoryAllocator();
	}

	/**
	 * Constructor.
	 *
	 * @param chunkSize Size in number of ints.
	 * @param allocator Class to perform memory allocations and deallocations.
	 */
	public DirectChunkPositiveInteger(final int chunkSize, final INativeMemoryAllocator allocator) {
		this(chunkSize, 0, allocator);
	}

	/**
	 * Constructor to specify the order at start.
	 * @param chunkSize Size in number of ints.
	 * @param order Order to start with.
	 * @param allocator Class to perform memory allocations and deallocations.
	 */
	public DirectChunkPositiveInteger(final int chunkSize, final int order, final INativeMemoryAllocator allocator) {
		super(newChunk(chunkSize, order, allocator));
		this.allocator = allocator;
	}

	/**
	 * Creates a new Chunk of positive integers providing its order, using the least possible memory.
	 *
	 * @param chunkSize number of integers
	 * @param order     max order needed
	 * @param allocator Class to perform memory allocations and deallocations.
	 * @return the right adapted implementation of the chunk
	 */
	public static IChunkPrimitiveInteger newChunk(final int chunkSize, final int order, final INativeMemoryAllocator allocator) {
		// Picks the smallest storage that holds values of the given bit order: order 0 means every
		// value is 0, 1 is one bit, 2 is two bits, 4 is four bits, 8 a byte, 16 a short, 24 three
		// bytes, and up to 31 a full int.
		if (order <= 0) {
			return new ChunkSingleInteger(chunkSize, 0);
		} else if (order <= 1) {
			return new DirectChunkBits(chunkSize, allocator);
		} else if (order <= 2) {
			return new DirectChunkQuad(chunkSize, allocator);
		} else if (order <= 4) {
			return new DirectChunkHexa(chunkSize, allocator);
		} else if (order <= 8) {
			return new DirectChunkBytes(chunkSize, allocator);
		} else if (order <= 16) {
			return new DirectChunkShorts(chunkSize, allocator);
		} else if (order <= 24) {
			return new DirectChunkTriBytes(chunkSize, allocator);
		} else if (order <= 31) {
			// Order 31 is the highest supported because the values are positive and fit in an int.
			return new DirectChunkInteger(chunkSize, 0, allocator);
		} else {
			throw new IllegalArgumentException("The maximum order for native primitive chunks is 31: " +
					order);
		}
	}

	@Override
	public IChunkPrimitiveInteger upgrade(int newOrder) {

		IChunkPrimitiveInteger previousChunk = getInternalChunk();

		// An upgrade only ever widens the chunk; a request for the same or a smaller order returns
		// the current chunk unchanged.
		if (newOrder > previousChunk.getOrder()) {

			IChunkPrimitiveInteger newChunk =
					newChunk(capacity(),
							newOrder,
							allocator);

			// A chunk of order 0 holds only zeros, and a newly created chunk is assumed to start
			// at zero, so nothing has to be copied.
			if (previousChunk.getOrder() > 0) {

				// We must copy to the new one
				IChunkBinding copyBinding =
						Chunks.bind(previousChunk, newChunk);
				// Copies the whole capacity from position 0 in the old chunk to position 0 in the
				// new one.
				copyBinding.copy(0, 0, capacity());

			}
			return newChunk;
		} else {

			// Upgrade is useless
			return previousChunk;

		}

	}

	@Override
	public IChunk<Integer> compress(
			final IRowMapping rowMapping,
			final int[] elementsMapping,
			final int newChunkSize,
			final IChunkFactory<Integer> defaultChunkCreator) {
		return this.internal.compress(rowMapping, elementsMapping, newChunkSize, defaultChunkCreator);
	}

	@Override
	public Runnable replaceBy(IChunk<?> replace) {
		// Replacing a chunk with itself must not release its memory, so an empty cleaner is
		// returned.
		if (replace == this) {
			return ActiveCollector.EMPTY_CLEANER;
		} else {
			return this.internal.replaceBy(replace);
		}
	}
}
