package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.util.impl.UnsafeUtil;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import sun.misc.Unsafe;

/**
 * Base of the nullable chunks in native memory: the values are stored in an underlying chunk, and
 * one bit per row, in native memory too, tells the null rows.
 *
 * @param <K> the type of the values
 */
public abstract class ADirectChunkNullable<K> extends AChunk<K> {

	private static final long serialVersionUID = 1L;

	/** Access to the native memory. */
	protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

	/** The chunk storing the values. */
	protected final IChunk<K> underlying;

	/** The allocator of the native memory. */
	protected final transient INativeMemoryAllocator allocator;

	/** The NUMA node the null flags were allocated on. */
	protected final int node;

	/** The number of rows. */
	protected final int capacity;

	/** The size of the null flags, in bytes: one bit per row, by words of 64 bits. */
	protected final int nullFlagsSize;

	/** The address of the null flags. */
	protected final transient long nullFlags;

	/** Whether the null flags have been given back. */
	protected volatile boolean nullFlagsFreed;

	/**
	 * Creates the chunk; no row is null.
	 *
	 * @param underlying the chunk storing the values
	 * @param capacity the number of rows
	 * @param allocator the allocator of the native memory
	 */
	protected ADirectChunkNullable(final IChunk<K> underlying, final int capacity, final INativeMemoryAllocator allocator) {
		this.underlying = underlying;
		this.allocator = allocator;
		this.node = allocator.getNode();
		this.capacity = capacity;
		// Rounds the row count up to whole 64-bit words and turns it into bytes: 100 rows give 2
		// words, so 16 bytes; 0 rows give 0 bytes.
		this.nullFlagsSize = ((capacity + 63) >>> 6) << 3;
		this.nullFlags = allocator.allocateMemory(this.nullFlagsSize, this.node);
		// Fresh native memory can hold old bytes, so zeroing is what makes every row start as not
		// null.
		UNSAFE.setMemory(this.nullFlags, this.nullFlagsSize, (byte) 0);
	}

	@Override
	public int capacity() {
		return this.capacity;
	}

	@Override
	public boolean isNull(final int position) {
		// A long shift uses only the low 6 bits of its count, so this tests bit position % 64 of
		// the word for position / 64. For example, row 70 is bit 6 of the word at byte offset 8.
		return (UNSAFE.getLong(wordAddress(position)) & (1L << position)) != 0;
	}

	/**
	 * Marks the row as null.
	 *
	 * @param position the row
	 */
	protected void markNull(final int position) {
		final long word = wordAddress(position);
		// This reads, changes and writes back a whole word, so rows sharing a word must not be
		// marked from different threads at once.
		UNSAFE.putLong(word, UNSAFE.getLong(word) | (1L << position));
	}

	/**
	 * Marks the row as holding a value.
	 *
	 * @param position the row
	 */
	protected void markNotNull(final int position) {
		final long word = wordAddress(position);
		UNSAFE.putLong(word, UNSAFE.getLong(word) & ~(1L << position));
	}

	/**
	 * Writes the null flags, word by word.
	 *
	 * @param out the stream written
	 * @throws IOException if the stream cannot be written
	 */
	protected void writeFlags(final ObjectOutput out) throws IOException {
		for (int offset = 0; offset < this.nullFlagsSize; offset += Long.BYTES) {
			out.writeLong(UNSAFE.getLong(this.nullFlags + offset));
		}
	}

	/**
	 * Reads the null flags written by {@link #writeFlags(ObjectOutput)} for a chunk of the same
	 * capacity.
	 *
	 * @param in the stream read
	 * @throws IOException if the stream cannot be read
	 */
	protected void readFlags(final ObjectInput in) throws IOException {
		// As many words are read as this chunk holds, so the stream must come from a chunk with
		// the same nullFlagsSize.
		for (int offset = 0; offset < this.nullFlagsSize; offset += Long.BYTES) {
			UNSAFE.putLong(this.nullFlags + offset, in.readLong());
		}
	}

	private long wordAddress(final int position) {
		// This is the byte offset of the 8-byte word holding the row's bit: row 130 gives word 2,
		// offset 16.
		return this.nullFlags + ((long) (position >>> 6) << 3);
	}

	/**
	 * No row is null any more.
	 */
	@Override
	public void reset() {
		UNSAFE.setMemory(this.nullFlags, this.nullFlagsSize, (byte) 0);
		this.underlying.reset();
	}

	/**
	 * Returns a cleaner giving the null flags back to the allocator, once; the values stay.
	 *
	 * @return the cleaner
	 */
	public Runnable destroyNullFlags() {
		return () -> {
			if (!this.nullFlagsFreed) {
				// The flag is set before freeing, so any later run of a cleaner from this chunk
				// skips the free.
				this.nullFlagsFreed = true;
				this.allocator.freeMemory(this.nullFlags, this.nullFlagsSize, this.node);
			}
		};
	}

	@Override
	public Runnable destroy() {
		// A single run frees both the null flags and the values.
		return ActiveCollector.merge(destroyNullFlags(), this.underlying.destroy());
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return this.nullFlagsSize + this.underlying.getMemoryStatistic().getRetainedOffHeap();
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return 48L + this.underlying.getMemoryStatistic().getRetainedOnHeap();
	}

}
