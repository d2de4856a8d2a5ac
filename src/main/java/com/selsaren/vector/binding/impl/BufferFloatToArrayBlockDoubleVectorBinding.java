/*
 * Adds, subtracts, copies or combines values from a float-backed block vector into a double-backed
 * array block vector, element by element, widening each float to double. Every operation follows
 * the same sequence. It acquires a fence from the superclass, casts both arguments, checks the
 * left vector against the right vector's size, and gets a valid block and position for each side.
 * It then turns the positions into block offsets and loops over the right length, writing into the
 * left block. The right vector is only read, while the left block is updated in place.
 * applyAsDouble validates each block once and hands off to slowApplyAsDouble, which spins until
 * both blocks validate.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of {@link AVectorBinding} for {@link IBlockVector} of type {@link ArrayDoubleVector}
 * and {@link IBlockVector} of type {@link BufferFloatVectorBlock}
 *
 */
public class BufferFloatToArrayBlockDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each right float, widened to double, to the left element at the same index; for right
	 * [1.5f, -2f] and left [10.0, 10.0] the left becomes [11.5, 8.0]. Left elements at or past the
	 * right's size are left untouched.
	 */
	@Override
	public void plus(IVector left, IVector right) {

		/*
		 * Acquire a fence, held while we access the internal data structures.
		 */
		Object fence = acquireFence();
		try {
			// The generic casts are unchecked: a non-block vector fails here with
			// ClassCastException, while a block of the wrong type only surfaces when the result of
			// getBlock is assigned to the typed local.
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			/* Compute the max length */
			final int rghtLen = rght.size();
			// The right length is both the argument passed to the left vector's check and the loop
			// bound, so the check is made, from index 0, for exactly the span of indices the loop
			// will write.
			lft.checkIndex(0, rghtLen);
			/* Get the vector block */
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Spins with no pause or limit, re-reading block and position together through the
				// volatile getters until validateBlock accepts a matching pair; if the pair never
				// validates the call does not return and the fence stays held.
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
						break;
					}
				}
			}

			/* Get the vector block */
			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			// The left block is resolved only after the right one has validated; the two waits run
			// one after the other, so the right block is not checked again while this one is
			// awaited.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
						break;
					}
				}
			}
			// Both offsets come from the validated positions, so they must be computed after the
			// waits above; the loop adds i to each, reading right at rghtBlockAddr + i and writing
			// left at lftBlockAddr + i.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; ++i) {
				lftBlock.addDouble(lftBlockAddr + i, rghtBlock.readFloat(rghtBlockAddr + i));
			}
		} finally {
			// acquireFence may yield null, and releaseFence is only called for a real fence; being
			// in finally, it also runs when a cast, the index check or a block access throws.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each right value: Math.max(0f, x) turns 3f into 3.0 and -3f
	 * into 0.0, so negative entries leave the left element unchanged; a NaN entry passes through
	 * Math.max and makes the left element NaN.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {

		/*
		 * Acquire a fence, held while we access the internal data structures.
		 */
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			/* Compute the max length */
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			/* Get the vector block */
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
						break;
					}
				}
			}

			/* Get the vector block */
			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
						break;
					}
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; ++i) {
				lftBlock.addDouble(lftBlockAddr + i, Math.max(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part: Math.min(0f, x) maps -2f to -2.0 and 5f to 0.0, so left [1.0,
	 * 1.0] with right [-2f, 5f] becomes [-1.0, 1.0].
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {

		/*
		 * Acquire a fence, held while we access the internal data structures.
		 */
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			/* Compute the max length */
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			/* Get the vector block */
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
						break;
					}
				}
			}

			/* Get the vector block */
			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
						break;
					}
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; ++i) {
				lftBlock.addDouble(lftBlockAddr + i, Math.min(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts by adding the negated float; left 4.0 and right 1.5f give 2.5. Negation happens in
	 * float before widening, which yields the same value as negating the widened double.
	 */
	@Override
	public void minus(IVector left, IVector right) {

		/*
		 * Acquire a fence, held while we access the internal data structures.
		 */
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			/* Compute the max length */
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			/* Get the vector block */
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
						break;
					}
				}
			}

			/* Get the vector block */
			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
						break;
					}
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; ++i) {
				lftBlock.addDouble(lftBlockAddr + i, -rghtBlock.readFloat(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {

		/*
		 * Acquire a fence, held while we access the internal data structures.
		 */
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			/* Compute the max length */
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			/* Get the vector block */
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
						break;
					}
				}
			}

			/* Get the vector block */
			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
						break;
					}
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; ++i) {
				// The int 0 is promoted to float, so only positive entries are subtracted: right
				// 2.5f takes 2.5 off the left, while right -1.5f yields -0.0, which leaves a
				// nonzero left element as it was.
				lftBlock.addDouble(lftBlockAddr + i, -Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {

		/*
		 * Acquire a fence, held while we access the internal data structures.
		 */
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			/* Compute the max length */
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			/* Get the vector block */
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
						break;
					}
				}
			}

			/* Get the vector block */
			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
						break;
					}
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; ++i) {
				// Subtracting the negative part raises the left: right -3f gives -Math.min(0, -3f)
				// = 3.0 added, while right 4f contributes -0.0.
				lftBlock.addDouble(lftBlockAddr + i, -Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites rather than accumulates; each float is widened exactly, so 0.1f arrives as
	 * 0.10000000149011612 rather than the double 0.1. Left elements at or past the right's size
	 * keep their old values.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {

		/*
		 * Acquire a fence, held while we access the internal data structures.
		 */
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			/* Compute the max length */
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			/* Get the vector block */
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
						break;
					}
				}
			}

			/* Get the vector block */
			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
						break;
					}
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; ++i) {
				lftBlock.writeDouble(lftBlockAddr + i, rghtBlock.readFloat(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * The int, long and float apply variants throw UnsupportedOperationException whose message
	 * carries the runtime class name, so a subclass reports its own name.
	 */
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
	 * Fast path: each block is validated once from the plain getters, and the first failure
	 * delegates the whole operation to slowApplyAsDouble and returns, so no element has been
	 * written before the handoff.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		/*
		 * Acquire a fence, held while we access the internal data structures.
		 */
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			/* Compute the max length */
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			/* Get the vector block */
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// The delegation happens while this method still holds its own fence;
			// slowApplyAsDouble acquires another one and re-reads size, blocks and positions from
			// scratch, and the outer fence is released by the finally below after it returns.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Block not valid yet, fall back to the slow path
				slowApplyAsDouble(left, right, operator);
				return;
			}

			/* Get the vector block */
			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Block not valid yet, fall back to the slow path
				slowApplyAsDouble(left, right, operator);
				return;
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Each index goes through applyOperation, so the operator receives the left element as
			// its first argument and the widened right float as its second.
			for (int i = 0; i < rghtLen; ++i) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Version of {@link #applyAsDouble(IVector, IVector, DoubleBinaryOperator)} that waits until both blocks are
	 * valid. Called when the fast path finds a block that is not valid.
	 *
	 * @param left  the first vector of the binding
	 * @param right the second vector of the binding
	 * @param operator the transform to apply
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		/*
		 * Acquire a fence, held while we access the internal data structures.
		 */
		Object fence = acquireFence();
		// Same sequence as the fast path, except that a failed validation of either block spins on
		// the volatile getters instead of returning, so the operator is applied only once both
		// blocks are valid.
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			/* Compute the max length */
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			/* Get the vector block */
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
						break;
					}
				}
			}

			/* Get the vector block */
			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
						break;
					}
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; ++i) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Reads the left double and the right float widened to double, passes them to the operator as
	 * (left, right) and writes the result back to the same left slot; with left 2.0, right 0.5f
	 * and (a, b) -> a * b the slot becomes 1.0. It takes block offsets, not positions, so callers
	 * pass values from getBlockPosition on validated positions and keep i below the checked
	 * length.
	 */
	public static void applyOperation(final int i, final DoubleBinaryOperator operator, BufferFloatVectorBlock rghtBlock,
			final int rghtBlockAddr, ArrayDoubleVector lftBlock, final int lftBlockAddr) {
		lftBlock.writeDouble(lftBlockAddr + i, operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i),
				rghtBlock.readFloat(rghtBlockAddr + i)));
	}
}
