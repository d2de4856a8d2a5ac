/*
 * Holds a run of floats inside a shared block, with the same fence, id check and fast-or-slow
 * dispatch as the double block vector. Int and long inputs are narrowed to float on write, and
 * double reads and double copies widen the stored floats. Running sums, the sum of squares and the
 * mean are computed in float precision before they are returned as double.
 */
package com.selsaren.vector.impl;

import com.selsaren.index.impl.Bits;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;

import java.util.Arrays;

/**
 * Block based vector of floats.
 * Reads and writes go directly to the block when the packed position still refers to it,
 * and fall back to the slow path otherwise.
 *
 * @param <B> Block type.
 */
public class FloatBlockVector<B extends IBlock> extends ABlockVector<B> {

	/**
	 * Block Binary constructor
	 *
	 * @param block The block where we want the vector
	 * @param position Offset of the vector in the block
	 * @param length Length of data in the block
	 */
	public FloatBlockVector(final B block, final int position, final int length) {
		super(block, position, length);
	}

	// Generic impl

	@Override
	public ITransientVector sort() {
		final Object fence = acquireFence();
		try {
			final float[] a = toFloatArray();
			// Sorting works on a heap copy, so the block is unchanged. Arrays.sort puts -0.0f
			// before 0.0f and NaN last.
			Arrays.sort(a);
			return new ArrayFloatVector(a);
		} finally {
			releaseFence(fence);
		}
	}

	// IReadWriteVector

	@Override
	public Float read(final int index) {
		return readFloat(index);
	}

	@Override
	public float readFloat(final int index) {
		final Object fence = acquireFence();
		try {
			checkIndex(index);
			final B block =  getBlock();
			final long pos = position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			// A block id that differs from the packed one sends the read to slowReadFloat;
			// otherwise the element is at the unpacked offset plus index.
			if (id != posId) {
				return slowReadFloat(index);
			}
			final int position = Bits.unpack2(pos);
			return block.readFloat(position + index);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public double readDouble(final int index) {
		// Widening float to double is exact, so this returns the same value that readFloat gives.
		return readFloat(index);
	}

	@Override
	public void write(final int index, final Object value) {
		// Non-Number values, null included, are dropped without error, and any other Number is
		// narrowed with floatValue.
		if (value instanceof Number) {
			writeFloat(index, ((Number) value).floatValue());
		}
	}

	@Override
	public void writeInt(final int index, final int value) {
		// int to float rounds above 2^24, so 16777217 is stored as 16777216.
		writeFloat(index, value);
	}

	@Override
	public void writeLong(final int index, final long value) {
		// long to float rounds more widely; Long.MAX_VALUE is stored as about 9.223372E18.
		writeFloat(index, value);
	}

	@Override
	public void writeFloat(final int index, final float value) {
		final Object fence = acquireFence();
		try {
			checkIndex(index);
			final B block =  getBlock();
			final long pos = position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				slowWriteFloat(index, value);
				return;
			}
			final int position = Bits.unpack2(pos);
			block.writeFloat(position + index, value);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		addFloat(position, addedValue);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		addFloat(position, addedValue);
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		final Object fence = acquireFence();
		try {
			// Read, add and write all happen in float, so adding 1 to 16777216f leaves the value
			// unchanged. The outer fence spans both calls.
			writeFloat(position, readFloat(position) + addedValue);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void copyFrom(final int[] src) {
		final Object fence = acquireFence();
		try {
			checkIndex(0, src.length);
			final B block =  getBlock();
			final long pos = position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				slowWriteInt(src);
				return;
			}
			final int position = Bits.unpack2(pos);
			block.write(position, src);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void copyFrom(final long[] src) {
		final Object fence = acquireFence();
		try {
			checkIndex(0, src.length);
			final B block =  getBlock();
			final long pos = position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				slowWriteLong(src);
				return;
			}
			final int position = Bits.unpack2(pos);
			block.write(position, src);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void copyFrom(final float[] src) {
		final Object fence = acquireFence();
		try {
			// Checks the full source range first; on the fast path the whole array is written from
			// the vector's offset.
			checkIndex(0, src.length);
			final B block =  getBlock();
			final long pos = position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				slowWriteFloat(src);
				return;
			}
			final int position = Bits.unpack2(pos);
			block.write(position, src);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void copyTo(final float[] dst) {
		final Object fence = acquireFence();
		try {
			checkIndex(0, dst.length);
			final B block =  getBlock();
			final long pos = position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				slowTransferFloat(dst);
				return;
			}
			final int position = Bits.unpack2(pos);
			block.transfer(position, dst);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void copyTo(final double[] dst) {
		final Object fence = acquireFence();
		try {
			checkIndex(0, dst.length);
			final B block =  getBlock();
			final long pos = position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				slowTransferDouble(dst);
				return;
			}
			final int position = Bits.unpack2(pos);
			// The block transfers its floats into the double array, widening each value exactly.
			block.transfer(position, dst);
		} finally {
			releaseFence(fence);
		}
	}

	// IVector

	@Override
	protected FloatFixedBlockVector<B> createVector(final B block, final int position, final int length) {
		return new FloatFixedBlockVector<B>(block, position, length);
	}

	// Reducers

	@Override
	public double average() {
		final Object fence = acquireFence();
		try {
			// sumFloat() / length is a float division that is widened to double only afterwards,
			// so the mean keeps float precision.
			return sumFloat() / length;
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public float quantileFloat(final double r) {
		final Object fence = acquireFence();
		try {
			final B block =  getBlock();
			final long pos = position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				return slowQuantileFloat(r);
			}
			final int position = Bits.unpack2(pos);
			// The block computes the quantile over this vector's offset and length.
			return block.quantileFloat(position, length, r);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public double quantileDouble(final double r) {
		// The float quantile is widened to double, so it carries no extra precision.
		return quantileFloat(r);
	}

	// Objects methods

	@Override
	protected double squaredEuclideanDistance(final B block, final int position) {
		final Object fence = acquireFence();
		try {
			// The accumulator is a float, so each partial sum of squares is rounded to float
			// before the total is returned as double.
			float s = 0;
			for (int i=0;i<length;i++) {
				final float a = block.readFloat(position + i);
				s += a*a;
			}
			return s;
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public IVector cloneOnHeap() {
		final Object fence = acquireFence();
		try {
			// The heap copy is an array vector holding the same float values, no longer tied to
			// the block.
			return new ArrayFloatVector(toFloatArray());
		} finally {
			releaseFence(fence);
		}
	}

}
