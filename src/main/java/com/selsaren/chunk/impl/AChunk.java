package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.ChunkStatistic;

import java.io.Serializable;

/**
 * Base of the chunks: gives each chunk its id and reports its memory from the on-heap and
 * off-heap footprints its subclass computes.
 *
 * @param <K> the type of the values
 */
public abstract class AChunk<K> implements IChunk<K>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The id of this chunk, unique among the chunks of the allocators. */
	protected final long chunkId;

	/**
	 * Creates a chunk with a new id.
	 */
	protected AChunk() {
		// Creating any chunk uses up one id. A Serializable subclass being read does not run this
		// constructor and keeps the id from the stream. An Externalizable one runs it and gets a
		// new id.
		this.chunkId = Chunks.allocator().createChunkId();
	}

	@Override
	public long getChunkId() {
		return this.chunkId;
	}

	/**
	 * Returns the memory this chunk uses outside the heap, in bytes.
	 *
	 * @return the off-heap footprint
	 */
	protected abstract long getOffHeapMemoryUsed();

	/**
	 * Returns the memory this chunk uses on the heap, in bytes.
	 *
	 * @return the on-heap footprint
	 */
	protected abstract long getOnHeapMemoryUsed();

	/**
	 * Whether the given value can be stored in this chunk; a value that cannot be stored is never
	 * found in it. Any value of the type of the chunk can be stored unless the chunk narrows this.
	 *
	 * @param value the value
	 * @return true when the chunk can hold the value
	 */
	protected boolean inRange(final K value) {
		return true;
	}

	/** @see #inRange(Object) */
	protected boolean inRange(final boolean value) {
		return true;
	}

	/** @see #inRange(Object) */
	protected boolean inRange(final long value) {
		return true;
	}

	/** @see #inRange(Object) */
	protected boolean inRange(final float value) {
		return true;
	}

	/** @see #inRange(Object) */
	protected boolean inRange(final double value) {
		return true;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// A new statistic is built on each call, so the footprints are computed again each time.
		return new ChunkStatistic.Builder()
				.withName("Chunk")
				.withMemoryFootPrint(getOffHeapMemoryUsed(), getOnHeapMemoryUsed())
				.withAttribute("chunkId", this.chunkId)
				.withAttribute("length", capacity())
				.withCreatorClasses(getClass())
				.build();
	}

	@Override
	public String toString() {
		return getChunkType() + "[id=" + this.chunkId + ", capacity=" + capacity() + "]";
	}

}
