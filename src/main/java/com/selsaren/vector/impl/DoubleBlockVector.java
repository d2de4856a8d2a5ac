/*
 * Stores a run of doubles inside a shared block and sends every read, write, copy and reducer
 * through one pattern. It takes a fence, checks the index range, then compares the block's id with
 * the id packed into the position field. When they match, the other packed part gives the vector's
 * offset and the call goes straight to the block. When they differ, the matching slow-path method
 * handles the call. Int, long and float inputs are widened to double, and each fence is released
 * in a finally block, so an exception inside the call does not leave it held.
 */
package com.selsaren.vector.impl;

import com.selsaren.index.impl.Bits;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;

import java.util.Arrays;

/**
 * Block based vector of doubles.
 * Reads and writes go directly to the block when the packed position still refers to it,
 * and fall back to the slow path otherwise.
 *
 * @param <B> Block type.
 */
public class DoubleBlockVector<B extends IBlock> extends ABlockVector<B> {

	/**
	 * Block Binary constructor
	 *
	 * @param block The block where we want the vector
	 * @param position Offset of the vector in the block
	 * @param length Length of data in the block
	 */
	public DoubleBlockVector(final B block, final int position, final int length) {
		super(block, position, length);
	}

	// Generic impl

	@Override
	public ITransientVector sort() {
		final Object fence = acquireFence();
		try {
			final double[] a = toDoubleArray();
			// The copy is sorted and wrapped in a new heap vector, and the block is left
			// unchanged. Arrays.sort puts -0.0 before 0.0 and NaN last.
			Arrays.sort(a);
			return new ArrayDoubleVector(a);
		} finally {
			releaseFence(fence);
		}
	}

	// IReadWriteVector

	@Override
	public Double read(final int index) {
		return readDouble(index);
	}

	@Override
	public double readDouble(final int index) {
		final Object fence = acquireFence();
		try {
			checkIndex(index);
			final B block =  getBlock();
			// The packed position is read once into a local, so the id test and the offset come
			// from the same value.
			final long pos = position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			// When the block id differs from the packed one, the read goes to slowReadDouble and
			// the packed offset is not used.
			if (id != posId) {
				return slowReadDouble(index);
			}
			final int position = Bits.unpack2(pos);
			// The element sits at the vector's offset plus index; offset 16 and index 3 read slot
			// 19 of the block.
			return block.readDouble(position + index);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void write(final int index, final Object value) {
		// Only Number values are stored, converted with doubleValue; anything else, null included,
		// is ignored without error.
		if (value instanceof Number) {
			writeDouble(index, ((Number) value).doubleValue());
		}
	}

	@Override
	public void writeInt(final int index, final int value) {
		writeDouble(index, value);
	}

	@Override
	public void writeLong(final int index, final long value) {
		// Widening long to double rounds above 2^53, so 2^53 + 1 is stored as 2^53.
		writeDouble(index, value);
	}

	@Override
	public void writeFloat(final int index, final float value) {
		writeDouble(index, value);
	}

	@Override
	public void writeDouble(final int index, final double value) {
		final Object fence = acquireFence();
		try {
			checkIndex(index);
			final B block =  getBlock();
			final long pos = position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				slowWriteDouble(index, value);
				return;
			}
			final int position = Bits.unpack2(pos);
			block.writeDouble(position + index, value);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		addDouble(position, addedValue);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		addDouble(position, addedValue);
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		addDouble(position, addedValue);
	}

	@Override
	public void addDouble(final int position, final double addedValue) {
		final Object fence = acquireFence();
		try {
			// The outer fence spans both the read and the write, and readDouble and writeDouble
			// each take their own fence inside it. Here position is an element index, as in
			// readDouble.
			writeDouble(position, readDouble(position) + addedValue);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void copyFrom(final int[] src) {
		final Object fence = acquireFence();
		try {
			// Checks the whole range from 0 to src.length before touching the block. The fast path
			// then writes the array starting at the vector's offset.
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
	public void copyFrom(final double[] src) {
		final Object fence = acquireFence();
		try {
			checkIndex(0, src.length);
			final B block =  getBlock();
			final long pos = position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				slowWriteDouble(src);
				return;
			}
			final int position = Bits.unpack2(pos);
			block.write(position, src);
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
				// dst receives dst.length elements from the vector's start, either from the block
				// directly or through slowTransferDouble.
				slowTransferDouble(dst);
				return;
			}
			final int position = Bits.unpack2(pos);
			block.transfer(position, dst);
		} finally {
			releaseFence(fence);
		}
	}

	// IVector

	@Override
	protected DoubleFixedBlockVector<B> createVector(final B block, final int position, final int length) {
		// Each vector created over a block range here is a DoubleFixedBlockVector with the given
		// offset and length.
		return new DoubleFixedBlockVector<B>(block, position, length);
	}

	// Reducers

	@Override
	public double average() {
		final Object fence = acquireFence();
		try {
			// The mean is the double sum divided by the element count; a sum of 9.0 over length 3
			// gives 3.0.
			return sumDouble() / length;
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public double quantileDouble(final double r) {
		final Object fence = acquireFence();
		try {
			final B block =  getBlock();
			final long pos = position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				return slowQuantileDouble(r);
			}
			final int position = Bits.unpack2(pos);
			// The block computes the quantile over length elements, starting at the vector's
			// offset.
			return block.quantileDouble(position, length, r);
		} finally {
			releaseFence(fence);
		}
	}

	// Objects methods

	@Override
	protected double squaredEuclideanDistance(final B block, final int position) {
		final Object fence = acquireFence();
		try {
			// Sums the squares of length values read from the given block, starting at the given
			// position, and ignores this vector's own packed position; values 3 and 4 give 25.
			double s = 0;
			for (int i=0;i<length;i++) {
				final double a = block.readDouble(position + i);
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
			// The heap copy is a plain array vector, no longer tied to the block or its fence.
			return new ArrayDoubleVector(toDoubleArray());
		} finally {
			releaseFence(fence);
		}
	}
}
