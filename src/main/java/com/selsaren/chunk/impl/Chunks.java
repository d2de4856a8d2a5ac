package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.IChunkBinding;
import com.selsaren.chunk.array.allocator.impl.ArrayChunkAllocator;

/**
 * Entry point to the chunk allocators, and the constants chunks are sized and compressed with.
 */
public class Chunks {

	/** Default number of rows of a chunk. */
	public static final int DEFAULT_CHUNK_SIZE = 1 << 14;

	/** Smallest chunk size whose chunk sets are garbage collected. */
	public static final int MINIMAL_CHUNK_SIZE = 1 << 10;

	/** Share of free rows from which a chunk set is garbage collected. */
	public static final double CHUNK_GARBAGE_COLLECTION_FACTOR = roundGarbageCollectionFactor(0.5);

	/**
	 * Share of the rows that must hold the same value for a chunk to be compressed by frequent
	 * value.
	 */
	public static final double FREQUENCY_COMPRESSION_RATIO = 0.75;

	/** The allocator of the chunks that live as long as the data. */
	private static final IChunkAllocator ALLOCATOR = new ArrayChunkAllocator();

	/**
	 * Only static members: no instance is made.
	 */
	private Chunks() {
	}

	/**
	 * Returns the allocator of the chunks.
	 *
	 * @return the allocator
	 */
	public static IChunkAllocator allocator() {
		return ALLOCATOR;
	}

	/**
	 * Returns the allocator of the temporary chunks.
	 *
	 * @return the transient allocator
	 */
	public static IChunkAllocator transientAllocator() {
		// Temporary chunks come from the allocator that the long-lived allocator hands out.
		return ALLOCATOR.getTransientAllocator();
	}

	/**
	 * Returns the allocator of the temporary chunks or of the other chunks.
	 *
	 * @param isTransient whether the chunks are temporary
	 * @return the allocator
	 */
	public static IChunkAllocator allocator(final boolean isTransient) {
		return isTransient ? transientAllocator() : allocator();
	}

	/**
	 * Rounds a garbage collection factor to the hundredth.
	 *
	 * @param factor the factor, between 0 and 1
	 * @return the rounded factor
	 */
	public static double roundGarbageCollectionFactor(final double factor) {
		// Example: 0.456 becomes 45.6, rounds to 46 and returns 0.46. Math.round rounds halves up,
		// so 0.125 gives 0.13.
		return Math.round(factor * 100d) / 100d;
	}

	/**
	 * Binds two chunks to copy values from the first into the second.
	 *
	 * @param source the chunk read
	 * @param destination the chunk written
	 * @return the binding
	 */
	public static IChunkBinding bind(final IChunk<?> source, final IChunk<?> destination) {
		return new ChunkBinding(source, destination);
	}

	/**
	 * Copies values between two chunks, reading and writing them with the type of the source.
	 */
	protected static class ChunkBinding implements IChunkBinding {

		/** The chunk read. */
		protected final IChunk<?> source;

		/** The chunk written. */
		protected final IChunk<?> destination;

		/**
		 * Constructor.
		 *
		 * @param source the chunk read
		 * @param destination the chunk written
		 */
		protected ChunkBinding(final IChunk<?> source, final IChunk<?> destination) {
			this.source = source;
			this.destination = destination;
		}

		@Override
		public void copy(final int sourcePosition, final int destinationPosition, final int length) {
			for (int i = 0; i < length; ++i) {
				// Both positions advance together. The ranges are not checked and must fit both
				// chunks.
				copyValue(sourcePosition + i, destinationPosition + i);
			}
		}

		@Override
		public void transfer(final int[] mapping, final int size) {
			// mapping holds pairs (source row, destination row). i counts pairs while j steps
			// through the array two at a time. Example: {4, 0, 9, 1} with size 2 copies row 4 to 0
			// and row 9 to 1.
			for (int i = 0, j = 0; i < size; ++i, j += 2) {
				copyValue(mapping[j], mapping[j + 1]);
			}
		}

		/**
		 * Copies one value; nulls are written as null.
		 */
		protected void copyValue(final int from, final int to) {
			// A null row is written as null before the type decides anything, so nulls survive
			// even between primitive chunks.
			if (this.source.isNull(from)) {
				this.destination.write(to, null);
				return;
			}
			// Only the source's type decides. Listed types copy through the matching primitive
			// read and write without boxing; any other type goes through objects.
			switch (this.source.getBindingType()) {
			case 0:
				this.destination.writeBoolean(to, this.source.readBoolean(from));
				break;
			case 48:
				this.destination.writeInt(to, this.source.readInt(from));
				break;
			case 64:
				this.destination.writeLong(to, this.source.readLong(from));
				break;
			case 80:
				this.destination.writeFloat(to, this.source.readFloat(from));
				break;
			case 96:
				this.destination.writeDouble(to, this.source.readDouble(from));
				break;
			default:
				this.destination.write(to, this.source.read(from));
			}
		}

	}

}
