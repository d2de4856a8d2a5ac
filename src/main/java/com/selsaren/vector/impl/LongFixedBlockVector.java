/*
 * Presents a run of long slots in a block, starting at a fixed offset, as a vector with no
 * locking. Single reads and writes call checkIndex and then use the block at position plus index
 * directly, with ints and Numbers converted to long. Whole-vector and read-modify-write operations
 * first call ActiveCollector.needsFencing(true). sort and cloneOnHeap return heap ArrayLongVector
 * copies and leave the block unchanged.
 */
package com.selsaren.vector.impl;

import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;

import java.util.Arrays;

/**
 * <p>
 * Non thread safe fixed block-based vector implementation
 */
public class LongFixedBlockVector<B extends IBlock> extends AFixedBlockVector<B> {
	public LongFixedBlockVector(B block, int position, int length) {
        super(block, position, length);
    }

    @Override
    public ITransientVector sort() {
        ActiveCollector.needsFencing(true);
        final long[] a = toLongArray();
        Arrays.sort(a);
        return new ArrayLongVector(a);
    }

    @Override
	public Long read(final int index) {
		return this.readLong(index);
	}

	@Override
	public long readLong(final int index) {
		this.checkIndex(index);
        final B block = this.getBlock();
        // Here position is a plain offset, unlike LongBlockVector, where it also packs a block id.
        return block.readLong(this.position + index);
	}

	@Override
	public float readFloat(final int index) {
		// The long is converted to float by the language, which may round large values.
		return this.readLong(index);
	}

	@Override
	public double readDouble(final int index) {
		return this.readLong(index);
	}

	@Override
	public void write(final int index, final Object value) {
		// Anything that is not a Number, null included, is skipped, and a Double such as -2.9 is
		// truncated to -2.
		if (value instanceof Number) {
			final long number = ((Number) value).longValue();
			this.writeLong(index, number);
		}
	}

	@Override
	public void writeInt(final int i, final int value) {
		this.writeLong(i, value);
	}

	@Override
	public void writeLong(final int i, final long value) {
		this.checkIndex(i);
        final B block = this.getBlock();
        block.writeLong(this.position + i, value);
	}

	@Override
	public void addInt(final int position, final int addedValue) {
        ActiveCollector.needsFencing(true);
        // The read and the write are two separate calls, so another writer could act between them.
        this.writeLong(position, this.readLong(position) + addedValue);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
        ActiveCollector.needsFencing(true);
        this.writeLong(position, this.readLong(position) + addedValue);
	}

	@Override
    protected LongFixedBlockVector<B> createVector(final B block, final int position, final int length) {
		return new LongFixedBlockVector<>(block, position, length);
	}

    @Override
	public double average() {
        ActiveCollector.needsFencing(true);
        // The double cast makes a zero length yield NaN or infinity rather than an
        // ArithmeticException.
        return (double) this.sumLong() / this.length;
	}

    @Override
    protected double squaredEuclideanDistance(B block, int position) {
        ActiveCollector.needsFencing(true);
        long s = 0;
        for (int i = 0; i < this.length; i++){
            final long a = block.readLong(position + i);
            s += a * a;
        }
        return s;
    }

    @Override
	public IVector cloneOnHeap() {
        ActiveCollector.needsFencing(true);
        return new ArrayLongVector(this.toLongArray());
	}
}
