package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.util.impl.UnsafeUtil;

import sun.misc.Unsafe;

/**
 * Base of the chunks whose values are stored in native memory, taken from a native memory
 * allocator on creation and given back to it when the chunk is destroyed.
 *
 * @param <K> the type of the values
 */
public abstract class ADirectChunk<K> extends AChunk<K> {

	private static final long serialVersionUID = 1L;

	/** Access to the native memory. */
	protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

	/** The allocator of the native memory. */
	protected final transient INativeMemoryAllocator allocator;

	/** The NUMA node the memory was allocated on. */
	protected final int node;

	/** The size of the memory of the chunk, in bytes. */
	protected final int size;

	/** The address of the memory of the chunk. */
	protected final transient long address;

	/** Whether the memory of the chunk has been given back. */
	protected volatile boolean dead;

	/**
	 * Allocates the memory of the chunk, zeroed.
	 *
	 * @param size the size of the memory, in bytes
	 * @param allocator the allocator of the native memory
	 */
	protected ADirectChunk(final int size, final INativeMemoryAllocator allocator) {
		this(size, (byte) 0, allocator);
	}

	/**
	 * Allocates the memory of the chunk, with every byte set to the given one.
	 *
	 * @param size the size of the memory, in bytes
	 * @param initialValue the value of every byte
	 * @param allocator the allocator of the native memory
	 */
	protected ADirectChunk(final int size, final byte initialValue, final INativeMemoryAllocator allocator) {
		this.allocator = allocator;
		// The node is taken before allocating so the memory is allocated and later freed on that
		// same node.
		this.node = allocator.getNode();
		this.size = size;
		this.address = allocator.allocateMemory(size, this.node);
		// Allocated memory may hold earlier data, from the system or from a reused cached block,
		// so every byte is set.
		initialize(initialValue);
	}

	/**
	 * Sets every byte of the memory of the chunk to the given one.
	 *
	 * @param value the value of every byte
	 */
	protected void initialize(final byte value) {
		UNSAFE.setMemory(this.address, this.size, value);
	}

	/**
	 * The values are kept as they are: nothing else is held.
	 */
	@Override
	public void reset() {
	}

	@Override
	public boolean isDead() {
		return this.dead;
	}

	/**
	 * The returned cleaner gives the memory back to the allocator, once.
	 */
	@Override
	public Runnable destroy() {
		return () -> {
			// The flag stops a later run of this cleaner, or of another from destroy, from freeing
			// the memory again.
			if (!this.dead) {
				// Set before the memory is given back, so isDead is already true when the free
				// happens.
				this.dead = true;
				this.allocator.freeMemory(this.address, this.size, this.node);
			}
		};
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// The requested size; an allocator that rounds up to pages may hold more.
		return this.size;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// A fixed estimate of the object's own fields, not a measurement.
		return 48L;
	}

}
