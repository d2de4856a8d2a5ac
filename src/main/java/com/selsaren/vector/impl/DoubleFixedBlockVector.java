/*
 * Reads and writes doubles in a run of a block's slots: view index i maps to block slot position +
 * i, and each single access goes through checkIndex first. Int, long and Number writes all end in
 * writeDouble. Methods that read many values, or read and then write, call
 * ActiveCollector.needsFencing(true) first. sort and cloneOnHeap return heap array vectors rather
 * than block views.
 */
package com.selsaren.vector.impl;

import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;

import java.util.Arrays;

/**
 * <p>
 * Non thread safe fixed block-based vector implementation
 */
public class DoubleFixedBlockVector<B extends IBlock> extends AFixedBlockVector<B> {
    public DoubleFixedBlockVector(B block, int position, int length) {
        super(block, position, length);
    }

    @Override
    public ITransientVector sort() {
        ActiveCollector.needsFencing(true);
        double[] a = toDoubleArray();
        // Arrays.sort puts NaN after every other value and -0.0 before 0.0.
        Arrays.sort(a);
        return new ArrayDoubleVector(a);
    }

    @Override
    public Double read(final int index) {
        return readDouble(index);
    }

    @Override
    public double readDouble(final int index) {
        checkIndex(index);
        final B block = getBlock();
        // With position 10, view index 3 reads block slot 13.
        return block.readDouble(this.position + index);
    }


    @Override
    public void write(final int index, final Object value) {
        // A value that is not a Number, null included, leaves the slot unchanged; a Number is
        // stored through its doubleValue.
        if (value instanceof Number) {
            writeDouble(index, ((Number) value).doubleValue());
        }
    }

    @Override
    public void writeInt(final int i, final int value) {
        // int and long values are widened to double, so long magnitudes above 2^53 can lose their low
        // digits.
        writeDouble(i, value);
    }

    @Override
    public void writeLong(final int i, final long value) {
        writeDouble(i, value);
    }

    @Override
    public void writeDouble(final int index, final double value) {
        this.checkIndex(index);
        final B block = this.getBlock();
        block.writeDouble(this.position + index, value);
    }

    @Override
    public void addDouble(final int position, final double addedValue) {
        ActiveCollector.needsFencing(true);
        // Reading, adding and writing back are separate steps, so with 1.5 stored, adding 2.0
        // stores 3.5.
        this.writeDouble(position, this.readDouble(position) + addedValue);
    }

    @Override
    protected DoubleFixedBlockVector<B> createVector(final B block, final int position, final int length) {
        return new DoubleFixedBlockVector<>(block, position, length);
    }

    @Override
    public double average() {
        ActiveCollector.needsFencing(true);
        // With a sum of 7.0 and length 2 this returns 3.5.
        return this.sumDouble() / this.length;
    }

    @Override
    protected double squaredEuclideanDistance(B block, int position) {
        ActiveCollector.needsFencing(true);
        // Accumulates in double, so long or large vectors lose precision before the widening to
        // double on return.
        double s = 0;
        // Reads from the block and position passed in, not from this view's own range, and sums
        // the square of each of length values.
        for (int i = 0; i < this.length; i++){
            final double a = block.readDouble(position + i);
            s += a * a;
        }
        return s;
    }

    @Override
    public IVector cloneOnHeap() {
        ActiveCollector.needsFencing(true);
        return new ArrayDoubleVector(this.toDoubleArray());
    }
}
