/*
 * Presents int values held in a block as a vector whose reads, writes, copies and statistics run
 * between acquireFence and releaseFence. The release sits in a finally block, so it also happens
 * when an exception escapes. The position field packs a block id together with an offset, and each
 * access compares the current block's id with the packed id. Only on a match does it unpack the
 * offset and go straight to the block; otherwise the matching slow method does the work. Other
 * numeric types are converted to or from int, and sort and cloneOnHeap return heap
 * ArrayIntegerVector copies.
 */
package com.selsaren.vector.impl;

import com.selsaren.index.impl.Bits;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;

import java.util.Arrays;

/**
 * <p>
 * Thread safe variable block-based vector implementation
 */
public class IntegerBlockVector<B extends IBlock>
		extends ABlockVector<B>
{

    public IntegerBlockVector(final B block, final int position, final int length) {
        super(block, position, length);
    }

    @Override
    public ITransientVector sort() {
        // The fence is held across toIntArray and the sort, and only the heap copy is reordered,
        // not the block.
        final Object fence = this.acquireFence();
        try {
            final int[] a = this.toIntArray();
            Arrays.sort(a);
            return new ArrayIntegerVector(a);
        } finally {
            this.releaseFence(fence);
        }
    }

    @Override
    public Integer read(final int index) {
        return readInt(index);
    }

    @Override
    public int readInt(final int index) {
        final Object fence = this.acquireFence();
        try {
            this.checkIndex(index);
            final B block = this.getBlock();
            final long pos = this.position;
            // The packed offset is used only when the id packed beside it matches the block
            // returned now; otherwise slowReadInt takes over.
            if (block.getId() != Bits.unpack1(pos)) {
                // Slow path : block id differs from the one packed in the position
                return this.slowReadInt(index);
            }
            final int position = Bits.unpack2(pos);
            return block.readInt(position + index);
        } finally {
            this.releaseFence(fence);
        }
    }

    @Override
    public long readLong(final int index) {
        return readInt(index);
    }

    @Override
    public float readFloat(final int index) {
        // Ints above 2^24 in magnitude may round here, for example 16777217 reads as 16777216.0f,
        // while readLong and readDouble widen exactly.
        return readInt(index);
    }

    @Override
    public double readDouble(final int index) {
        return readInt(index);
    }

    @Override
    public void write(final int index, final Object value) {
        // Values that are not a Number, null included, are ignored, and intValue truncates toward
        // zero, so 2.9 is written as 2 and -2.9 as -2.
        if (value instanceof Number) {
            writeInt(index, ((Number) value).intValue());
        }
    }

    @Override
    public void writeInt(final int index, final int value) {
        final Object fence = this.acquireFence();
        try {
            this.checkIndex(index);
            final B block = this.getBlock();
            final long pos = this.position;
            if (block.getId() != Bits.unpack1(pos)) {
                // Slow path : block id differs from the one packed in the position
                this.slowWriteInt(index, value);
                // The return still passes through finally, so the fence is released on the slow
                // path too.
                return;
            }
            final int position = Bits.unpack2(pos);
            block.writeInt(position + index, value);
        } finally {
            this.releaseFence(fence);
        }
    }

    @Override
    public void addInt(final int position, final int addedValue) {
        final Object fence = this.acquireFence();
        try {
            // readInt and writeInt each acquire the fence again while this outer one is held, so
            // the pair runs under a single outer fence. The int sum wraps on overflow, for example
            // Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
            this.writeInt(position, this.readInt(position) + addedValue);
        } finally {
            this.releaseFence(fence);
        }
    }

    @Override
    public void copyFrom(final int[] src) {
        final Object fence = this.acquireFence();
        try {
            // The range from 0 to src.length is checked before any element is written.
            this.checkIndex(0, src.length);
            final B block = this.getBlock();
            final long pos = this.position;
            if (block.getId() != Bits.unpack1(pos)) {
                // Slow path : block id differs from the one packed in the position
                this.slowWriteInt(src);
                return;
            }
            final int position = Bits.unpack2(pos);
            block.write(position, src);
        } finally {
            this.releaseFence(fence);
        }
    }

    @Override
    public void copyTo(final int[] dst) {
        final Object fence = this.acquireFence();
        try {
            this.checkIndex(0, dst.length);
            final B block = this.getBlock();
            final long pos = this.position;
            if (block.getId() != Bits.unpack1(pos)) {
                // Slow path : block id differs from the one packed in the position
                this.slowTransferInt(dst);
                return;
            }
            final int position = Bits.unpack2(pos);
            // The other copyTo overloads repeat this shape, and each passes its own array type to
            // block.transfer at the unpacked offset.
            block.transfer(position, dst);
        } finally {
            this.releaseFence(fence);
        }
    }

    @Override
    public void copyTo(final long[] dst) {
        final Object fence = this.acquireFence();
        try {
            this.checkIndex(0, dst.length);
            final B block = this.getBlock();
            final long pos = this.position;
            if (block.getId() != Bits.unpack1(pos)) {
                // Slow path : block id differs from the one packed in the position
                this.slowTransferLong(dst);
                return;
            }
            final int position = Bits.unpack2(pos);
            block.transfer(position, dst);
        } finally {
            this.releaseFence(fence);
        }
    }

    @Override
    public void copyTo(final float[] dst) {
        final Object fence = this.acquireFence();
        try {
            this.checkIndex(0, dst.length);
            final B block = this.getBlock();
            final long pos = this.position;
            if (block.getId() != Bits.unpack1(pos)) {
                // Slow path : block id differs from the one packed in the position
                this.slowTransferFloat(dst);
                return;
            }
            final int position = Bits.unpack2(pos);
            block.transfer(position, dst);
        } finally {
            this.releaseFence(fence);
        }
    }

    @Override
    public void copyTo(final double[] dst) {
        final Object fence = this.acquireFence();
        try {
            this.checkIndex(0, dst.length);
            final B block = this.getBlock();
            final long pos = this.position;
            if (block.getId() != Bits.unpack1(pos)) {
                // Slow path : block id differs from the one packed in the position
                this.slowTransferDouble(dst);
                return;
            }
            final int position = Bits.unpack2(pos);
            block.transfer(position, dst);
        } finally {
            this.releaseFence(fence);
        }
    }

    @Override
    protected IntegerFixedBlockVector<B> createVector(final B block, final int position, final int length) {
        // Vectors derived from this one are built as IntegerFixedBlockVector from a block and an
        // int position, not as this fenced class.
        return new IntegerFixedBlockVector<>(block, position, length);
    }

    @Override
    public double average() {
        final Object fence = this.acquireFence();
        try {
            // The cast makes this a double division, so a length of zero gives NaN or infinity
            // rather than an ArithmeticException.
            return (double) this.sumInt() / this.length;
        } finally {
            this.releaseFence(fence);
        }
    }

    @Override
    public int quantileInt(final double r) {
        final Object fence = this.acquireFence();
        try {
            // There is no checkIndex here; the whole vector, length elements from the unpacked
            // offset, is passed to the block.
            final B block = this.getBlock();
            final long pos = this.position;
            if (block.getId() != Bits.unpack1(pos)) {
                // Slow path
                return this.slowQuantileInt(r);
            }
            final int position = Bits.unpack2(pos);
            return block.quantileInt(position, this.length, r);
        } finally {
            this.releaseFence(fence);
        }
    }

    @Override
    public long quantileLong(final double r) {
        // The three wider quantiles all widen the int result, so quantileDouble always returns a
        // whole number such as 7.0, never something like 6.5.
        return this.quantileInt(r);
    }

    @Override
    public float quantileFloat(final double r) {
        return this.quantileInt(r);
    }

    @Override
    public double quantileDouble(final double r) {
        return this.quantileInt(r);
    }

    @Override
    protected double squaredEuclideanDistance(B block, int position) {
        // Squares are taken of the values read from the given block starting at the given
        // position, for this vector's length.
        final Object fence = this.acquireFence();
        try{
            // Sum of squares kept in double, since an int sum would pass Integer.MAX_VALUE, e.g. two
            // values of 40000 already exceed it.
            double s = 0;
            for (int i = 0; i < this.length; i++) {
                final int a = block.readInt(position + i);
                s += (double) a * a;
            }
            return s;
        } finally {
            this.releaseFence(fence);
        }
    }

    @Override
    public IVector cloneOnHeap() {
        final Object fence = this.acquireFence();
        try {
            return new ArrayIntegerVector(this.toIntArray());
        } finally {
            this.releaseFence(fence);
        }
    }
}
