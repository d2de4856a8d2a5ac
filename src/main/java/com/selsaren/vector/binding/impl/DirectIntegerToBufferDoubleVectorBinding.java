/*
 * Applies element-wise arithmetic, copying and custom double operators from a vector of ints read
 * straight from memory into a buffer-backed vector of doubles, changing the left vector in place.
 * Every public operation follows the same path. It acquires a fence, casts both arguments to block
 * vectors and checks the left vector's range against the right's size. It then takes a block and
 * position pair from each side that passes validateBlock, and walks the right side by raw address
 * four ints at a time before finishing element by element. Each right int is widened to double
 * before it is combined with the matching left slot.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Stateless apart from what AVectorBinding supplies. Each method handles the right argument as the
 * int source and the left as the double target, and reads a single block and position pair per
 * vector for the whole pass.
 */
public class DirectIntegerToBufferDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each right int to the matching left double. For example, a left slot holding 2.5 with a
	 * right value of -4 becomes -1.5.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// acquireFence may return null, which is why the finally block checks for null before
		// releasing. The release sits in finally, so it also runs when checkIndex or a cast
		// throws.
		Object fence = this.acquireFence();
		try {
			// Only the cast to IBlockVector is checked at run time; the block type argument is
			// not. A right vector whose block is not a DirectIntegerVectorBlock therefore fails
			// later, at the assignment from getBlock.
			@SuppressWarnings("unchecked")
			IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			@SuppressWarnings("unchecked")
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();

			// Ensure capacity of left vector.
			lft.checkIndex(0, rghtLen);

			// Block and position must form a matching pair. The plain getters are tried first, and
			// a pair that fails validateBlock is re-read through the volatile getters until one
			// passes. The loop has no retry limit, so it keeps spinning for as long as validation
			// fails.
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// rghtPos is a raw memory address passed straight to UNSAFE.getInt, and it advances 4
			// bytes per element. The left side, in contrast, is addressed by element index through
			// readDouble and writeDouble.
			long rghtPos = getPos(rghtBlock, rghtPosition, 2); // 2 for Integer
			// Size
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// maxPos is the exclusive end address for the tail loop. The right side is read only
			// while rghtPos is below it, so the number of ints consumed is (maxPos - start) / 4.
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);

			// maxUnroll bounds the unrolled loop. Each pass reads 16 bytes, four ints, matching
			// the 16 given here, so a pass starts only while a full group still lies below this
			// bound.
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			// i is the left element index and stays in step with rghtPos: after k right ints, i is
			// k and rghtPos is start + 4k. For example, after two unrolled passes i is 8 and
			// rghtPos is start + 32.
			int i = 0;
			// Four elements per pass, at byte offsets 0, 4, 8 and 12 from rghtPos and left indices
			// i through i + 3. Both counters advance together at the end of each pass.
			for (; rghtPos < maxUnroll; rghtPos += 4 /* Integer.BYTES */ * 4 /*
																						 * UNROLL
																						 */, i += 4 /*
																												 * UNROLL
																												 */) {
				// The int from UNSAFE.getInt is promoted to double before the addition. Every int
				// value fits exactly in a double, so only the sum itself can round.
				lftBlock.writeDouble(lftBlockAddr + i,
						lftBlock.readDouble(lftBlockAddr + i) + UNSAFE.getInt(rghtPos));
				lftBlock.writeDouble(lftBlockAddr + i + 1,
						lftBlock.readDouble(lftBlockAddr + i + 1) + UNSAFE.getInt(rghtPos + 4 /* Integer.BYTES */));
				lftBlock.writeDouble(lftBlockAddr + i + 2,
						lftBlock.readDouble(lftBlockAddr + i + 2) + UNSAFE.getInt(rghtPos + 4 /* Integer.BYTES */ * 2));
				lftBlock.writeDouble(lftBlockAddr + i + 3,
						lftBlock.readDouble(lftBlockAddr + i + 3) + UNSAFE.getInt(rghtPos + 4 /* Integer.BYTES */ * 3));
			}
			// Handles the ints left between maxUnroll and maxPos one at a time, starting at the i
			// and rghtPos reached by the unrolled loop. With ten elements, indices 8 and 9 would
			// be handled here after two unrolled passes.
			while (rghtPos < maxPos) {
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) + UNSAFE.getInt(rghtPos));
				rghtPos += 4 /* Integer.BYTES */;
				i++;
			}
		} finally {
			// Releases only a fence actually obtained in this call. Every other method here
			// repeats the same guard.
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Same traversal as plus, but each right value is first clamped to at least zero, so negative
	 * ints add nothing.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		Object fence = this.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			@SuppressWarnings("unchecked")
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();

			// Ensure capacity of left vector.
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2); // 2 for Integer
			// Size
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);

			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			for (; rghtPos < maxUnroll; rghtPos += 4 /* Integer.BYTES */ * 4 /*
																						 * UNROLL
																						 */, i += 4 /*
																												 * UNROLL
																												 */) {
				// Math.max(0, x) works in int before widening. For example, a right value of -7
				// adds 0, and 7 adds 7.0.
				lftBlock.writeDouble(lftBlockAddr + i,
						lftBlock.readDouble(lftBlockAddr + i) + Math.max(0, UNSAFE.getInt(rghtPos)));
				lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1)
						+ Math.max(0, UNSAFE.getInt(rghtPos + 4 /* Integer.BYTES */)));
				lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2)
						+ Math.max(0, UNSAFE.getInt(rghtPos + 4 /* Integer.BYTES */ * 2)));
				lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3)
						+ Math.max(0, UNSAFE.getInt(rghtPos + 4 /* Integer.BYTES */ * 3)));
			}
			while (rghtPos < maxPos) {
				lftBlock.writeDouble(lftBlockAddr + i,
						lftBlock.readDouble(lftBlockAddr + i) + Math.max(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4 /* Integer.BYTES */;
				i++;
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}

	}

	/**
	 * Same traversal as plus, but each right value is clamped to at most zero, so only negative
	 * ints change the left slot.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		Object fence = this.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			@SuppressWarnings("unchecked")
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();

			// Ensure capacity of left vector.
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2); // 2 for Integer
			// Size
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);

			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			for (; rghtPos < maxUnroll; rghtPos += 4 /* Integer.BYTES */ * 4 /*
																						 * UNROLL
																						 */, i += 4 /*
																												 * UNROLL
																												 */) {
				// Math.min(0, x): a right value of 5 adds 0, while -5 lowers the left slot by 5.0.
				lftBlock.writeDouble(lftBlockAddr + i,
						lftBlock.readDouble(lftBlockAddr + i) + Math.min(0, UNSAFE.getInt(rghtPos)));
				lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1)
						+ Math.min(0, UNSAFE.getInt(rghtPos + 4 /* Integer.BYTES */)));
				lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2)
						+ Math.min(0, UNSAFE.getInt(rghtPos + 4 /* Integer.BYTES */ * 2)));
				lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3)
						+ Math.min(0, UNSAFE.getInt(rghtPos + 4 /* Integer.BYTES */ * 3)));
			}
			while (rghtPos < maxPos) {
				lftBlock.writeDouble(lftBlockAddr + i,
						lftBlock.readDouble(lftBlockAddr + i) + Math.min(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4 /* Integer.BYTES */;
				i++;
			}

		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each right int from the matching left double, with the same snapshot, unrolled
	 * loop and tail as plus.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		Object fence = this.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			@SuppressWarnings("unchecked")
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();

			// Ensure capacity of left vector.
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2); // 2 for Integer
			// Size
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);

			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			for (; rghtPos < maxUnroll; rghtPos += 4 /* Integer.BYTES */ * 4 /*
																						 * UNROLL
																						 */, i += 4 /*
																												 * UNROLL
																												 */) {
				// The widened int is subtracted. A left slot of 1.0 and a right value of 3 give
				// -2.0.
				lftBlock.writeDouble(lftBlockAddr + i,
						lftBlock.readDouble(lftBlockAddr + i) - UNSAFE.getInt(rghtPos));
				lftBlock.writeDouble(lftBlockAddr + i + 1,
						lftBlock.readDouble(lftBlockAddr + i + 1) - UNSAFE.getInt(rghtPos + 4 /* Integer.BYTES */));
				lftBlock.writeDouble(lftBlockAddr + i + 2,
						lftBlock.readDouble(lftBlockAddr + i + 2) - UNSAFE.getInt(rghtPos + 4 /* Integer.BYTES */ * 2));
				lftBlock.writeDouble(lftBlockAddr + i + 3,
						lftBlock.readDouble(lftBlockAddr + i + 3) - UNSAFE.getInt(rghtPos + 4 /* Integer.BYTES */ * 3));
			}
			while (rghtPos < maxPos) {
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) - UNSAFE.getInt(rghtPos));
				rghtPos += 4 /* Integer.BYTES */;
				i++;
			}

		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the positive part of each right int; negative right values leave the left
	 * slot unchanged.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {

		Object fence = this.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			@SuppressWarnings("unchecked")
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();

			// Ensure capacity of left vector.
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2); // 2 for Integer Size
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);

			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			for (; rghtPos < maxUnroll; rghtPos += 4 /* Integer.BYTES */ * 4 /*
																						 * UNROLL
																						 */, i += 4 /*
																												 * UNROLL
																												 */) {
				// For example, left 10.0 with right 4 becomes 6.0, while left 10.0 with right -4
				// stays 10.0.
				lftBlock.writeDouble(lftBlockAddr + i,
						lftBlock.readDouble(lftBlockAddr + i) - Math.max(0, UNSAFE.getInt(rghtPos)));
				lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1)
						- Math.max(0, UNSAFE.getInt(rghtPos + 4 /* Integer.BYTES */)));
				lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2)
						- Math.max(0, UNSAFE.getInt(rghtPos + 4 /* Integer.BYTES */ * 2)));
				lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3)
						- Math.max(0, UNSAFE.getInt(rghtPos + 4 /* Integer.BYTES */ * 3)));
			}
			while (rghtPos < maxPos) {
				lftBlock.writeDouble(lftBlockAddr + i,
						lftBlock.readDouble(lftBlockAddr + i) - Math.max(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4 /* Integer.BYTES */;
				i++;
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}

	}

	/**
	 * Subtracts only the negative part of each right int. Since that part is zero or below, the
	 * left slot can only grow or stay the same.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		Object fence = this.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			@SuppressWarnings("unchecked")
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();

			// Ensure capacity of left vector.
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2); // 2 for Integer
			// Size
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);

			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			for (; rghtPos < maxUnroll; rghtPos += 4 /* Integer.BYTES */ * 4 /*
																						 * UNROLL
																						 */, i += 4 /*
																												 * UNROLL
																												 */) {
				// Subtracting Math.min(0, x) adds the magnitude of a negative value. Left 5.0 with
				// right -3 becomes 8.0, while left 5.0 with right 4 stays 5.0.
				lftBlock.writeDouble(lftBlockAddr + i,
						lftBlock.readDouble(lftBlockAddr + i) - Math.min(0, UNSAFE.getInt(rghtPos)));
				lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1)
						- Math.min(0, UNSAFE.getInt(rghtPos + 4 /* Integer.BYTES */)));
				lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2)
						- Math.min(0, UNSAFE.getInt(rghtPos + 4 /* Integer.BYTES */ * 2)));
				lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3)
						- Math.min(0, UNSAFE.getInt(rghtPos + 4 /* Integer.BYTES */ * 3)));
			}
			while (rghtPos < maxPos) {
				lftBlock.writeDouble(lftBlockAddr + i,
						lftBlock.readDouble(lftBlockAddr + i) - Math.min(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4 /* Integer.BYTES */;
				i++;
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}

	}

	/**
	 * Overwrites left slots with the widened right ints and never reads the old left values. Slots
	 * past those the loops reach are left untouched.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		Object fence = this.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			@SuppressWarnings("unchecked")
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();

			// Ensure capacity of left vector.
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2); // 2 for Integer
			// Size
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);

			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			for (; rghtPos < maxUnroll; rghtPos += 4 /* Integer.BYTES */ * 4 /*
																						 * UNROLL
																						 */, i += 4 /*
																												 * UNROLL
																												 */) {
				// The int argument is widened to double by the writeDouble call, so right value 42
				// is stored as 42.0.
				lftBlock.writeDouble(lftBlockAddr + i, UNSAFE.getInt(rghtPos));
				lftBlock.writeDouble(lftBlockAddr + i + 1, UNSAFE.getInt(rghtPos + 4 /* Integer.BYTES */));
				lftBlock.writeDouble(lftBlockAddr + i + 2, UNSAFE.getInt(rghtPos + 4 /* Integer.BYTES */ * 2));
				lftBlock.writeDouble(lftBlockAddr + i + 3, UNSAFE.getInt(rghtPos + 4 /* Integer.BYTES */ * 3));
			}
			while (rghtPos < maxPos) {
				lftBlock.writeDouble(lftBlockAddr + i, UNSAFE.getInt(rghtPos));
				rghtPos += 4 /* Integer.BYTES */;
				i++;
			}

		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Fast path for a caller-supplied operator. Unlike the other methods, it does not wait for a
	 * valid block here; on the first failed validateBlock it hands the whole job to
	 * slowApplyAsDouble and returns.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object fence = this.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			@SuppressWarnings("unchecked")
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();

			// Ensure capacity of left vector.
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Hands over before any left element is touched, so the slow path starts the pass from
			// index 0. The finally block still releases this call's fence after slowApplyAsDouble
			// has released its own.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				this.slowApplyAsDouble(left, right, operator);
				return;
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// Reached only when the right pair already validated. The slow path re-reads both
			// pairs itself, so the right pair taken here is not reused.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				this.slowApplyAsDouble(left, right, operator);
				return;
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2); // 2 for Integer
			// Size
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);

			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			for (; rghtPos < maxUnroll; rghtPos += 4 /* Integer.BYTES */ * 4 /*
																						 * UNROLL
																						 */, i += 4 /*
																												 * UNROLL
																												 */) {
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				applyOperation(i + 1, operator, rghtPos + 4 /* Integer.BYTES */, lftBlock, lftBlockAddr);
				applyOperation(i + 2, operator, rghtPos + 4 /* Integer.BYTES */ * 2, lftBlock, lftBlockAddr);
				applyOperation(i + 3, operator, rghtPos + 4 /* Integer.BYTES */ * 3, lftBlock, lftBlockAddr);
			}
			// When the unrolled loop already reached maxPos, doRemains is skipped. Otherwise it
			// continues from the current i and rghtPos, whose values it receives by copy.
			if (maxPos != maxUnroll) {
				doRemains(i, operator, rghtPos, lftBlock, lftBlockAddr, maxPos);
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Same work as applyAsDouble, but it waits for valid block and position pairs by spinning on
	 * the volatile getters instead of giving up. When called from applyAsDouble, it takes a second
	 * fence while the caller's is still held.
	 */
	protected void slowApplyAsDouble(final IVector left, final IVector right, DoubleBinaryOperator operator) {
		Object fence = this.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			@SuppressWarnings("unchecked")
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();

			// Ensure capacity of left vector.
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Spins until the right pair validates, then does the same for the left. The two pairs
			// are taken one after the other, not as one atomic snapshot.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2); // 2 for Integer
			// Size
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);

			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			// Same unrolling as applyAsDouble: four operator calls per pass, with i and rghtPos
			// advancing by 4 elements and 16 bytes respectively.
			for (; rghtPos < maxUnroll; rghtPos += 4 /* Integer.BYTES */ * 4 /* UNROLL */, i += 4 /* UNROLL */) {
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				applyOperation(i + 1, operator, rghtPos + 4 /* Integer.BYTES */, lftBlock, lftBlockAddr);
				applyOperation(i + 2, operator, rghtPos + 4 /* Integer.BYTES */ * 2, lftBlock, lftBlockAddr);
				applyOperation(i + 3, operator, rghtPos + 4 /* Integer.BYTES */ * 3, lftBlock, lftBlockAddr);
			}

			if (maxPos != maxUnroll) {
				doRemains(i, operator, rghtPos, lftBlock, lftBlockAddr, maxPos);
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Updates one left slot: it reads the double at lftBlockAddr + i and passes it as the first
	 * operand, with the int at rghtPos widened as the second, then writes the result back to the
	 * same slot. For example, with (a, b) -> a * b, a left 1.5 and a right 3 store 4.5.
	 */
	public static void applyOperation(final int i, final DoubleBinaryOperator operator, final long rghtPos,
			final BufferDoubleVectorBlock lftBlock, final int lftBlockAddr) {
		lftBlock.writeDouble(lftBlockAddr + i,
				operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), UNSAFE.getInt(rghtPos)));
	}

	/**
	 * Tail loop shared by both apply paths. It takes i and rghtPos by value, so the caller's
	 * counters are not advanced.
	 */
	public static void doRemains(int i, final DoubleBinaryOperator operator, long rghtPos,
			final BufferDoubleVectorBlock lftBlock, final int lftBlockAddr, final long maxPos) {
		// Calls applyOperation once per remaining int, stepping 4 bytes and one index each time
		// until rghtPos reaches maxPos. Starting at or past maxPos does nothing.
		while (rghtPos < maxPos) {
			applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
			rghtPos += 4 /* Integer.BYTES */; // Integer Size
			i++;
		}
	}

}
