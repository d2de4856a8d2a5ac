/*
 * Reads and writes ints in a run of a block's slots, mapping view index i to block slot position +
 * i after checkIndex. Float and double reads widen readInt, and Number writes narrow through
 * intValue into writeInt. Methods that read many values, or read and then write, call
 * ActiveCollector.needsFencing(true) first. sort and cloneOnHeap return heap int array vectors.
 */
package com.selsaren.vector.impl;

import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;

import java.util.Arrays;

/**
 * <p>
 * Non thread safe fixed block-based vector implementation
 */
public class IntegerFixedBlockVector<B extends IBlock> extends AFixedBlockVector<B> {
	public IntegerFixedBlockVector(B block, int position, int length) {
        super(block, position, length);
    }

    @Override
    public ITransientVector sort() {
        ActiveCollector.needsFencing(true);
        final int[] a = toIntArray();
        Arrays.sort(a);
        return new ArrayIntegerVector(a);
    }

    @Override
	public Integer read(final int index) {
		return this.readInt(index);
	}

	@Override
	public int readInt(final int index) {
		this.checkIndex(index);
        final B block = this.getBlock();
        return block.readInt(this.position + index);
	}

	@Override
	public float readFloat(final int index) {
		// Integer to float rounds for magnitudes above 2^24; double is exact.
		return this.readInt(index);
	}

	@Override
	public double readDouble(final int index) {
		// Every int is exact as a double, so this never rounds.
		return this.readInt(index);
	}

	@Override
	public void write(final int index, final Object value) {
		if (value instanceof Number) {
			// intValue truncates toward zero, so 2.9 is stored as 2 and -2.9 as -2. A value that
			// is not a Number, null included, leaves the slot unchanged.
			final int number = ((Number) value).intValue();
			this.writeInt(index, number);
		}
	}


	@Override
	public void writeInt(final int i, final int value) {
		this.checkIndex(i);
        final B block = this.getBlock();
        block.writeInt(this.position + i, value);
	}


	@Override
	public void addInt(final int position, final int addedValue) {
        ActiveCollector.needsFencing(true);
        // The int sum wraps on overflow: adding 1 to Integer.MAX_VALUE stores Integer.MIN_VALUE.
        this.writeInt(position, this.readInt(position) + addedValue);
	}

	@Override
    protected IntegerFixedBlockVector<B> createVector(final B block, final int position, final int length) {
		return new IntegerFixedBlockVector<>(block, position, length);
	}

    @Override
	public double average() {
        ActiveCollector.needsFencing(true);
        // The cast makes the division floating point, so a sum of 7 over length 2 gives 3.5
        // instead of 3.
        return (double) this.sumInt() / this.length;
	}

    @Override
    protected double squaredEuclideanDistance(B block, int position) {
        ActiveCollector.needsFencing(true);
        double s = 0;
        for (int i = 0; i < this.length; i++){
            // Each int is widened before squaring, so 50000 squared is 2.5e9 in double, where int
            // arithmetic would overflow.
            final double a = block.readInt(position + i);
            s += a * a;
        }
        return s;
    }

    @Override
	public IVector cloneOnHeap() {
        ActiveCollector.needsFencing(true);
        return new ArrayIntegerVector(this.toIntArray());
	}
}
