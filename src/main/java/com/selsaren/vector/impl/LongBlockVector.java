/*
 * Presents long values held in a block as a vector whose accesses run between acquireFence and
 * releaseFence. The release happens in finally even when an exception escapes. The position field
 * packs a block id and an offset, and each access unpacks the id first. Only when that id equals
 * the id of the block returned by getBlock does it unpack the offset and go to the block directly;
 * otherwise the matching slow method does the work. Int and Object inputs become long, float and
 * double reads are converted from long, and derived vectors are LongFixedBlockVector instances.
 */
package com.selsaren.vector.impl;

import com.selsaren.index.impl.Bits;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;

import java.util.Arrays;

/**
 * <p>
 * Thread safe variable block-based vector implementation
 */
public class LongBlockVector<B extends IBlock>
		extends ABlockVector<B>
{

    public LongBlockVector(final B block, final int position, final int length) {
        super(block, position, length);
    }

    @Override
    public ITransientVector sort() {
        final Object fence = this.acquireFence();
        try {
            // The snapshot and its sort stay under one fence, and Arrays.sort works on the heap
            // copy, so the block's order is unchanged.
            final long[] a = this.toLongArray();
            Arrays.sort(a);
            return new ArrayLongVector(a);
        } finally {
            this.releaseFence(fence);
        }
    }

    @Override
    public Long read(final int index) {
        return readLong(index);
    }

    @Override
    public long readLong(final int index) {
        final Object fence = this.acquireFence();
        try {
            this.checkIndex(index);
            final B block = this.getBlock();
            final long pos = this.position;
            // The offset is unpacked only after the id matches, so any block whose id differs from
            // the packed one is read through slowReadLong.
            if (block.getId() != Bits.unpack1(pos)) {
                // Slow path : block id differs from the one packed in the position
                return this.slowReadLong(index);
            }
            final int position = Bits.unpack2(pos);
            return block.readLong(position + index);
        } finally {
            this.releaseFence(fence);
        }
    }

    @Override
    public float readFloat(final int index) {
        // Longs above 2^24 in magnitude may round as float, for example 16777217L reads as
        // 16777216.0f, while readDouble is exact up to 2^53.
        return readLong(index);
    }

    @Override
    public double readDouble(final int index) {
        return readLong(index);
    }

    @Override
    public void write(final int index, final Object value) {
        if (value instanceof Number) {
            // Values that are not a Number, null included, are ignored, and longValue truncates a
            // Double, so 2.9 is stored as 2.
            writeLong(index, ((Number) value).longValue());
        }
    }

    @Override
    public void writeInt(final int index, final int value) {
        writeLong(index, value);
    }

    @Override
    public void writeLong(final int index, final long value) {
        final Object fence = this.acquireFence();
        try {
            this.checkIndex(index);
            final B block = this.getBlock();
            final long pos = this.position;
            if (block.getId() != Bits.unpack1(pos)) {
                // Slow path : block id differs from the one packed in the position
                this.slowWriteLong(index, value);
                // Returning inside try still runs finally, so the slow path also releases the
                // fence.
                return;
            }
            final int position = Bits.unpack2(pos);
            block.writeLong(position + index, value);
        } finally {
            this.releaseFence(fence);
        }
    }

    @Override
    public void addInt(int position, int addedValue) {
        // The int is widened to long before adding, so the sum is computed in long arithmetic; for
        // example, 2147483647 plus 1 stores 2147483648.
        this.addLong(position, addedValue);
    }

    @Override
    public void addLong(int position, long addedValue) {
        final Object fence = this.acquireFence();
        try {
            // readLong and writeLong each acquire the fence again inside this one, so the read and
            // the write both sit under the outer fence.
            this.writeLong(position, this.readLong(position) + addedValue);
        } finally {
            this.releaseFence(fence);
        }
    }

    @Override
    public void copyFrom(final int[] src) {
        final Object fence = this.acquireFence();
        try {
            // The whole source range is checked against the vector before anything is written.
            this.checkIndex(0, src.length);
            final B block = this.getBlock();
            final long pos = this.position;
            if (block.getId() != Bits.unpack1(pos)) {
                // Slow path : block id differs from the one packed in the position
                this.slowWriteInt(src);
                return;
            }
            final int position = Bits.unpack2(pos);
            // The int array is handed to the block's int[] overload of write, at the unpacked
            // offset.
            block.write(position, src);
        } finally {
            this.releaseFence(fence);
        }
    }

    @Override
    public void copyFrom(final long[] src) {
        final Object fence = this.acquireFence();
        try {
            this.checkIndex(0, src.length);
            final B block = this.getBlock();
            final long pos = this.position;
            if (block.getId() != Bits.unpack1(pos)) {
                // Slow path : block id differs from the one packed in the position
                this.slowWriteLong(src);
                return;
            }
            final int position = Bits.unpack2(pos);
            block.write(position, src);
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
            // Each copyTo overload repeats this shape and differs only in the array type passed to
            // block.transfer.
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
    protected LongFixedBlockVector<B> createVector(final B block, final int position, final int length) {
        // LongFixedBlockVector reads and writes at position plus index with no acquireFence and no
        // id check.
        return new LongFixedBlockVector<>(block, position, length);
    }

    @Override
    public double average() {
        final Object fence = this.acquireFence();
        try {
            // Casting before dividing makes this a floating division, so a length of zero yields
            // NaN or infinity instead of an exception.
            return (double) this.sumLong() / this.length;
        } finally {
            this.releaseFence(fence);
        }
    }

    @Override
    public long quantileLong(final double r) {
        final Object fence = this.acquireFence();
        try {
            // There is no index check here; all length elements from the unpacked offset go to
            // block.quantileLong.
            final B block = this.getBlock();
            final long pos = this.position;
            if (block.getId() != Bits.unpack1(pos)) {
                // Slow path
                return this.slowQuantileLong(r);
            }
            final int position = Bits.unpack2(pos);
            return block.quantileLong(position, this.length, r);
        } finally {
            this.releaseFence(fence);
        }
    }

    @Override
    public float quantileFloat(final double r) {
        // Both narrower quantiles convert the long result, so quantileDouble is always a whole
        // value, and quantileFloat may round above 2^24.
        return this.quantileLong(r);
    }

    @Override
    public double quantileDouble(final double r) {
        return this.quantileLong(r);
    }

    @Override
    protected double squaredEuclideanDistance(B block, int position) {
        final Object fence = this.acquireFence();
        try{
            // Squares of the values read from the given block and position are summed in long and
            // cast to double once at the end.
            long s = 0;
            for (int i = 0; i < this.length; i++) {
                final long a = block.readLong(position + i);
                s += a * a;
            }
            return (double) s;
        } finally {
            this.releaseFence(fence);
        }
    }

    @Override
    public IVector cloneOnHeap() {
        final Object fence = this.acquireFence();
        try {
            // The heap copy is taken under the fence, as in sort.
            return new ArrayLongVector(this.toLongArray());
        } finally {
            this.releaseFence(fence);
        }
    }
}
