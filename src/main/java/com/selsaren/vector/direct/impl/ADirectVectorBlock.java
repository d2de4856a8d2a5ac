package com.selsaren.vector.direct.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.store.Types;
import com.selsaren.util.impl.UnsafeUtil;
import com.selsaren.vector.AllocationType;
import com.selsaren.vector.IBlock;

import java.util.concurrent.atomic.AtomicInteger;

import sun.misc.Unsafe;

/**
 * Base of the vector blocks stored in native memory, taken from a native memory allocator and
 * given back to it when the last vector of the block is released.
 */
public abstract class ADirectVectorBlock implements IBlock {

	/** Access to the native memory. */
	protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

	/** The settings the block is allocated with. */
	protected final IAllocationSettings allocationSettings;

	/** The allocator of the native memory. */
	protected final INativeMemoryAllocator allocator;

	/** The size of the block, in bytes. */
	protected final int size;

	/** The address of the block. */
	protected final long address;

	/** The references to this block: the vectors in it, and the allocator filling it. */
	protected final AtomicInteger references = new AtomicInteger();

	/** The number of values of this block no vector uses any more. */
	protected final AtomicInteger garbage = new AtomicInteger();

	/** Whether the memory of this block has been freed. */
	protected volatile boolean dead;

	/** The id of this block. */
	protected final int id = ID_GENERATOR.getAndIncrement();

	@Override
	public int getId() {
		return this.id;
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return this.allocationSettings;
	}

	@Override
	public void acquire() {
		this.references.incrementAndGet();
	}

	/**
	 * Drops a reference to this block, giving back the given number of values; the memory is
	 * freed when the last reference is dropped.
	 */
	@Override
	public void release(final int version) {
		this.garbage.addAndGet(version);
		// Only the release that brings the count to zero gives back the memory, so it is freed
		// once. After that the address points to memory the allocator owns again.
		if (this.references.decrementAndGet() == 0) {
			// dead is volatile and is set before the memory is given back, so isDead already
			// reports true while free runs.
			this.dead = true;
			free();
		}
	}

	@Override
	public boolean isDead() {
		return this.dead;
	}

	@Override
	public double getPercentGarbage() {
		// This is a fraction of the capacity, not a percentage. Example: 256 garbage values in a
		// capacity of 1024 give 0.25.
		return (double) this.garbage.get() / capacity();
	}

	@Override
	public boolean isNull(final int position) {
		// Values in native memory are never null.
		return false;
	}

	/**
	 * Allocates a block of the size the settings give.
	 *
	 * @param allocationSettings the settings of the block
	 * @param allocator the allocator of the native memory
	 */
	protected ADirectVectorBlock(final IAllocationSettings allocationSettings, final INativeMemoryAllocator allocator) {
		this.allocationSettings = allocationSettings;
		this.allocator = allocator;
		// The size is computed once and kept, so free gives back exactly the number of bytes
		// allocated here.
		this.size = IBlock.getBlockSizeInBytes(allocationSettings);
		this.address = allocator.allocateMemory(this.size, allocator.getNode());
	}

	/**
	 * Returns the address of the block in native memory.
	 *
	 * @return the address
	 */
	public long getAddress() {
		return this.address;
	}

	/**
	 * Gives the memory of the block back to its allocator.
	 */
	protected void free() {
		// The same address and size as the allocation are passed back; the node is asked of the
		// allocator again.
		this.allocator.freeMemory(this.address, this.size, this.allocator.getNode());
	}

	@Override
	public AllocationType getAllocation() {
		return AllocationType.DIRECT;
	}

	/**
	 * The rank, from 1, of the value of the given quantile among length sorted values.
	 */
	protected static int nearestRank(final int length, final double quantile) {
		// Example: 10 values at quantile 0.95 give ceil(9.5) = 10. Quantile 0 gives 0, which is
		// raised to 1, so the rank never falls below the first value.
		return Math.max(1, (int) Math.ceil(quantile * length));
	}

	@Override
	public Object read(final int position) {
		// Values come back boxed as the component type. Any type other than int, long or float is
		// read as a double.
		switch (Types.getContentType(getComponentType())) {
		case Types.CONTENT_INT:
			return readInt(position);
		case Types.CONTENT_LONG:
			return readLong(position);
		case Types.CONTENT_FLOAT:
			return readFloat(position);
		default:
			return readDouble(position);
		}
	}

	@Override
	public void write(final int position, final Object value) {
		switch (Types.getContentType(getComponentType())) {
		case Types.CONTENT_INT:
			// The value must be a Number: any other object throws ClassCastException and null
			// throws NullPointerException. It is narrowed or widened to the component type.
			writeInt(position, ((Number) value).intValue());
			break;
		case Types.CONTENT_LONG:
			writeLong(position, ((Number) value).longValue());
			break;
		case Types.CONTENT_FLOAT:
			writeFloat(position, ((Number) value).floatValue());
			break;
		default:
			writeDouble(position, ((Number) value).doubleValue());
		}
	}

	@Override
	public void transfer(final int position, final double[] values) {
		// The length of the array sets how many values are read, starting at position.
		for (int i = 0; i < values.length; ++i) {
			values[i] = readDouble(position + i);
		}
	}

	@Override
	public void transfer(final int position, final float[] values) {
		for (int i = 0; i < values.length; ++i) {
			values[i] = readFloat(position + i);
		}
	}

	@Override
	public void transfer(final int position, final long[] values) {
		for (int i = 0; i < values.length; ++i) {
			values[i] = readLong(position + i);
		}
	}

	@Override
	public void transfer(final int position, final int[] values) {
		for (int i = 0; i < values.length; ++i) {
			values[i] = readInt(position + i);
		}
	}

	@Override
	public void write(final int position, final double[] values) {
		for (int i = 0; i < values.length; ++i) {
			writeDouble(position + i, values[i]);
		}
	}

	@Override
	public void write(final int position, final float[] values) {
		for (int i = 0; i < values.length; ++i) {
			writeFloat(position + i, values[i]);
		}
	}

	@Override
	public void write(final int position, final long[] values) {
		for (int i = 0; i < values.length; ++i) {
			writeLong(position + i, values[i]);
		}
	}

	@Override
	public void write(final int position, final int[] values) {
		for (int i = 0; i < values.length; ++i) {
			writeInt(position + i, values[i]);
		}
	}

	@Override
	public void fillDouble(final int start, final int length, final double value) {
		// The range is [start, start + length); a length of zero or less writes nothing.
		for (int i = start; i < start + length; ++i) {
			writeDouble(i, value);
		}
	}

	@Override
	public void fillFloat(final int start, final int length, final float value) {
		for (int i = start; i < start + length; ++i) {
			writeFloat(i, value);
		}
	}

	@Override
	public void fillLong(final int start, final int length, final long value) {
		for (int i = start; i < start + length; ++i) {
			writeLong(i, value);
		}
	}

	@Override
	public void fillInt(final int start, final int length, final int value) {
		for (int i = start; i < start + length; ++i) {
			writeInt(i, value);
		}
	}

	@Override
	public void scale(final int start, final int length, final double factor) {
		for (int i = start; i < start + length; ++i) {
			writeDouble(i, readDouble(i) * factor);
		}
	}

	@Override
	public void scale(final int start, final int length, final float factor) {
		for (int i = start; i < start + length; ++i) {
			writeFloat(i, readFloat(i) * factor);
		}
	}

	@Override
	public void scale(final int start, final int length, final long factor) {
		for (int i = start; i < start + length; ++i) {
			writeLong(i, readLong(i) * factor);
		}
	}

	@Override
	public void scale(final int start, final int length, final int factor) {
		for (int i = start; i < start + length; ++i) {
			// Products that overflow int wrap around, as Java int arithmetic does.
			writeInt(i, readInt(i) * factor);
		}
	}

	@Override
	public void divide(final int start, final int length, final long divisor) {
		for (int i = start; i < start + length; ++i) {
			// Values are read and written as doubles whatever the divisor type, so the quotient is
			// not truncated. A divisor of 0 gives an infinity or NaN instead of throwing.
			writeDouble(i, readDouble(i) / divisor);
		}
	}

	@Override
	public void divide(final int start, final int length, final int divisor) {
		for (int i = start; i < start + length; ++i) {
			writeDouble(i, readDouble(i) / divisor);
		}
	}

	@Override
	public void translate(final int start, final int length, final double value) {
		for (int i = start; i < start + length; ++i) {
			writeDouble(i, readDouble(i) + value);
		}
	}

	@Override
	public void translate(final int start, final int length, final float value) {
		for (int i = start; i < start + length; ++i) {
			writeFloat(i, readFloat(i) + value);
		}
	}

	@Override
	public void translate(final int start, final int length, final long value) {
		for (int i = start; i < start + length; ++i) {
			writeLong(i, readLong(i) + value);
		}
	}

	@Override
	public void translate(final int start, final int length, final int value) {
		for (int i = start; i < start + length; ++i) {
			writeInt(i, readInt(i) + value);
		}
	}

	@Override
	public long quantileLong(final int offset, final int length, final double quantile) {
		return (long) quantileDouble(offset, length, quantile);
	}

	@Override
	public int quantileInt(final int offset, final int length, final double quantile) {
		return (int) quantileDouble(offset, length, quantile);
	}


	@Override
	public double quantileDouble(final int offset, final int length, final double quantile) {
		switch (Types.getContentType(getComponentType())) {
		case Types.CONTENT_INT:
			return quantileInt(offset, length, quantile);
		case Types.CONTENT_LONG:
			return quantileLong(offset, length, quantile);
		case Types.CONTENT_FLOAT:
			return quantileFloat(offset, length, quantile);
		default:
			throw new UnsupportedOperationException("quantileDouble is not supported by " + getClass().getName());
		}
	}

	@Override
	public float quantileFloat(final int offset, final int length, final double quantile) {
		return (float) quantileDouble(offset, length, quantile);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new DefaultMemoryStatistic.Builder()
				.withName("Block")
				.withMemoryFootPrint(this.size, 32L)
				.withAttribute("blockId", this.id)
				.withCreatorClasses(getClass())
				.build();
	}

}
