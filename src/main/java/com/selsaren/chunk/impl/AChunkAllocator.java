package com.selsaren.chunk.impl;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IVectorChunk;
import com.selsaren.chunks.IThreadWithChunkAllocator;
import com.selsaren.store.Types;
import com.selsaren.vector.IVectorAllocator;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the chunk allocators: hands out chunk ids, picks the chunk of a type and keeps the
 * vector allocators of each thread.
 */
public abstract class AChunkAllocator implements IChunkAllocator {

	/** The ids of the chunks, shared by every allocator so that they stay unique. */
	protected static final AtomicLong CHUNK_IDS = new AtomicLong();

	/** The vector allocators of the threads that do not keep their own. */
	protected static final ThreadLocal<Map<Integer, IVectorAllocator>> VECTOR_ALLOCATORS = ThreadLocal.withInitial(HashMap::new);

	/** Allocator of the buffers. */
	protected final IBufferAllocator bufferAllocator;

	/** Allocator of the native memory. */
	protected final INativeMemoryAllocator nativeMemoryAllocator;

	/**
	 * Constructor.
	 *
	 * @param bufferAllocator allocator of the buffers
	 * @param nativeMemoryAllocator allocator of the native memory
	 */
	protected AChunkAllocator(final IBufferAllocator bufferAllocator, final INativeMemoryAllocator nativeMemoryAllocator) {
		this.bufferAllocator = bufferAllocator;
		this.nativeMemoryAllocator = nativeMemoryAllocator;
	}

	/**
	 * Creates a vector allocator for the given settings.
	 *
	 * @param allocationSettings the settings of the vectors
	 * @return the vector allocator
	 */
	protected abstract IVectorAllocator createInMemoryVectorAllocator(IAllocationSettings allocationSettings);

	@Override
	public long createChunkId() {
		// The counter is static and starts at 0, so ids stay unique across every allocator
		// instance in the JVM.
		return CHUNK_IDS.getAndIncrement();
	}

	@Override
	public IBufferAllocator getBufferAllocator() {
		return this.bufferAllocator;
	}

	@Override
	public INativeMemoryAllocator getNativeMemoryAllocator() {
		return this.nativeMemoryAllocator;
	}

	/**
	 * The chunks of this allocator may be temporary as well.
	 */
	@Override
	public IChunkAllocator getTransientAllocator() {
		// Unless a subclass overrides this, the isTransient flags computed below are always true.
		return this;
	}

	/**
	 * Vector allocators are not thread-safe: each thread gets its own, kept by the thread itself
	 * when it can keep allocators.
	 */
	@Override
	public IVectorAllocator getVectorAllocator(final IAllocationSettings settings) {
		final Thread thread = Thread.currentThread();
		final boolean isTransient = getTransientAllocator() == this;
		// Threads that can keep allocators store one per settings and transient flag. Other
		// threads fall back to the thread-local map below.
		if (thread instanceof IThreadWithChunkAllocator) {
			final IThreadWithChunkAllocator owner = (IThreadWithChunkAllocator) thread;
			IVectorAllocator allocator = owner.getVectorAllocator(settings, isTransient);
			if (allocator == null) {
				allocator = createInMemoryVectorAllocator(settings);
				owner.setVectorAllocator(settings, allocator, isTransient);
			}
			return allocator;
		}
		// The map is keyed by the settings id alone, so settings sharing an id share one
		// allocator. Each thread has its own map, so no locking is needed, and entries are never
		// removed.
		return VECTOR_ALLOCATORS.get().computeIfAbsent(settings.getId(), id -> createInMemoryVectorAllocator(settings));
	}

	@Override
	public IChunk<?> allocateChunk(final int type, final int capacity) {
		// Passing no settings means an array type gets a vector chunk built with null settings.
		return allocateChunk(type, capacity, null);
	}

	/**
	 * Allocates a chunk for values of the given type: the chunk of its physical type, a chunk
	 * of vectors for an array type, else a chunk of objects.
	 */
	@Override
	public IChunk<?> allocateChunk(final int type, final int capacity, final IAllocationSettings settings) {
		// Arrays are tested first, so an array type never reaches the switch on its physical type.
		if (Types.isArray(type)) {
			return allocateChunkVector(capacity, settings);
		}
		final boolean nullable = Types.isNullable(type);
		switch (Types.getPhysicalType(type)) {
		case Types.PHYSICAL_BOOLEAN:
			// Boolean and object chunks are chosen without the nullable flag.
			return allocateChunkBoolean(capacity);
		case Types.PHYSICAL_INT:
			return allocateChunkInteger(capacity, nullable);
		case Types.PHYSICAL_LONG:
			return allocateChunkLong(capacity, nullable);
		case Types.PHYSICAL_FLOAT:
			return allocateChunkFloat(capacity, nullable);
		case Types.PHYSICAL_DOUBLE:
			return allocateChunkDouble(capacity, nullable);
		default:
			return allocateChunkObject(capacity);
		}
	}

	@Override
	public IVectorChunk allocateChunkVector(final int capacity, final IAllocationSettings settings) {
		return new ChunkVector(capacity, settings, getTransientAllocator() == this);
	}

}
