/*
 * Presents a run of float slots in a block, starting at a fixed offset, as a vector with no
 * locking. Single reads and writes check the index and then use the block at position plus index,
 * and other numeric types are converted to and from float along the way. Whole-vector and
 * read-modify-write operations first call ActiveCollector.needsFencing(true). sort and cloneOnHeap
 * copy the values into a heap ArrayFloatVector, so the block is left as it was.
 */
package com.selsaren.vector.impl;

import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;

import java.util.Arrays;

/**
 * <p>
 * Non thread safe fixed block-based vector implementation
 */
public class FloatFixedBlockVector<B extends IBlock> extends AFixedBlockVector<B> {
    public FloatFixedBlockVector(B block, int position, int length) {
        super(block, position, length);
    }

    @Override
    public ITransientVector sort() {
        ActiveCollector.needsFencing(true);
        float[] a = toFloatArray();
        // Only the copy is sorted, and Arrays.sort orders -0.0f before 0.0f and places NaN last.
        Arrays.sort(a);
        return new ArrayFloatVector(a);
    }

    @Override
    public Float read(final int index) {
        return readFloat(index);
    }

    @Override
    public float readFloat(final int index) {
        checkIndex(index);
        final B block = getBlock();
        return block.readFloat(this.position + index);
    }

    @Override
    public double readDouble(final int index) {
        return readFloat(index);
    }

    @Override
    public void write(final int index, final Object value) {
        // Values that are not a Number, null included, are skipped without error, and a Double is
        // narrowed, so 0.1d is stored as the nearest float.
        if (value instanceof Number) {
            writeFloat(index, ((Number) value).floatValue());
        }
    }

    @Override
    public void writeInt(final int i, final int value) {
        // Ints above 2^24 in magnitude may round here, for example 16777217 is stored as 16777216.
        writeFloat(i, value);
    }

    @Override
    public void writeLong(final int i, final long value) {
        writeFloat(i, value);
    }

    @Override
    public void writeFloat(final int index, final float value) {
        this.checkIndex(index);
        final B block = this.getBlock();
        block.writeFloat(this.position + index, value);
    }

    @Override
    public void addFloat(final int position, final float addedValue) {
        ActiveCollector.needsFencing(true);
        // The read and the write are separate calls, so the increment is not atomic.
        this.writeFloat(position, this.readFloat(position) + addedValue);
    }

    @Override
    protected FloatFixedBlockVector<B> createVector(final B block, final int position, final int length) {
        return new FloatFixedBlockVector<>(block, position, length);
    }

    @Override
    public double average() {
        ActiveCollector.needsFencing(true);
        return this.sumFloat() / this.length;
    }

    @Override
    protected double squaredEuclideanDistance(B block, int position) {
        ActiveCollector.needsFencing(true);
        float s = 0;
        for (int i = 0; i < this.length; i++){
            final float a = block.readFloat(position + i);
            s += a * a;
        }
        return s;
    }

    @Override
    public IVector cloneOnHeap() {
        ActiveCollector.needsFencing(true);
        return new ArrayFloatVector(this.toFloatArray());
    }
}
