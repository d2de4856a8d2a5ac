/*
 * Combines two integer block vectors element by element, writing each result into the left vector
 * in place. Every operation acquires a fence from the base binding, casts both arguments to block
 * vectors of BufferIntegerVectorBlock, calls checkIndex on the left vector for the span the right
 * vector covers, then resolves a (block, position) pair for each side that
 * ABlockVector.validateBlock accepts. Each position is turned into a block address, and the loop
 * walks indices 0 up to the right vector's size. The fence is released in finally only when
 * acquireFence returned a non-null object. applyAsInt tries plain reads once and falls back to
 * slowApplyAsInt, while the long, double and float variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding for the case where both operands are integer buffer vectors; the right vector sets the
 * length of every loop, so a longer left vector keeps its elements past that length untouched.
 */
public class BufferIntegerToBufferIntegerVectorBinding extends AVectorBinding {

	/**
	 * Passes each right element unchanged to addInt on the matching left slot.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void plus(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
			final int rghtLen = rght.size();
			// Runs before any block is read, so the left vector is checked against the whole range
			// 0 to the right size that the loop below touches.
			lft.checkIndex(0, rghtLen);

			// The plain getters are tried first; only when validateBlock rejects that pair does
			// the code switch to volatile reads.
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Re-reads block and position together on each pass, because a block from one read
				// paired with a position from another could fail validation; there is no retry
				// limit, so this spins for as long as validation keeps failing.
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
						break;
					}
				}
			}

			BufferIntegerVectorBlock lftBlock = lft.getBlock();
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

			// Block addresses are ints, so the per-element addresses lftBlockAddr + i and
			// rghtBlockAddr + i are computed in int arithmetic.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// With an empty right vector the loop body never runs and the left vector is left as
			// it was.
			for (int i = 0; i < rghtLen; ++i) {
				lftBlock.addInt(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each right element: Math.max(0, v) turns -3 into 0 and keeps
	 * 5 as 5, so negative right values leave the left slot unchanged.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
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

			BufferIntegerVectorBlock lftBlock = lft.getBlock();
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
				lftBlock.addInt(lftBlockAddr + i, Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each right element: Math.min(0, v) keeps -3 as -3 and turns 5
	 * into 0, so positive right values leave the left slot unchanged.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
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

			BufferIntegerVectorBlock lftBlock = lft.getBlock();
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
				lftBlock.addInt(lftBlockAddr + i, Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Hands the negated right element to addInt; Java negation of Integer.MIN_VALUE overflows back
	 * to Integer.MIN_VALUE, so that one value is passed unchanged.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void minus(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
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

			BufferIntegerVectorBlock lftBlock = lft.getBlock();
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
				lftBlock.addInt(lftBlockAddr + i, -rghtBlock.readInt(rghtBlockAddr + i));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Negates the positive part of each right element: 5 is passed as -5, while -3 becomes 0 and
	 * has no effect on the left slot.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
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

			BufferIntegerVectorBlock lftBlock = lft.getBlock();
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
				// The clamp happens before negation, so 0 is the largest value ever handed to
				// addInt here.
				lftBlock.addInt(lftBlockAddr + i, -Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Negates the negative part of each right element: -3 is passed as 3, while 5 becomes 0;
	 * Integer.MIN_VALUE stays Integer.MIN_VALUE after negation.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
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

			BufferIntegerVectorBlock lftBlock = lft.getBlock();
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
				lftBlock.addInt(lftBlockAddr + i, -Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first right-size slots of the left vector with the right vector's values
	 * using writeInt rather than addInt.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void copyFrom(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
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

			BufferIntegerVectorBlock lftBlock = lft.getBlock();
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
				lftBlock.writeInt(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Returns true only when both sizes match and every element pair is equal; two empty vectors
	 * compare as true.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			// The size test runs before the casts, so vectors of different size return false
			// without being cast or having their blocks read.
			if (right.size() != left.size()) {
				return false;
			}
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
			final int rghtLen = rght.size();
			// Since the sizes already match here, this check covers the whole left vector.
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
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

			BufferIntegerVectorBlock lftBlock = lft.getBlock();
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

			// Stops at the first differing index; the return inside try still goes through
			// finally, so the fence is released on the early exit too.
			for (int i = 0; i < rghtLen; ++i) {
				if (rghtBlock.readInt(rghtBlockAddr + i) != lftBlock.readInt(lftBlockAddr + i)) {
					return false;
				}
			}
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Fast path that reads each block and position once with the plain getters and never spins;
	 * any validation failure hands the whole operation to slowApplyAsInt.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			final BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			final long rghtPosition = rght.getPosition();
			// If the right pair fails, the method returns before the left vector is looked at, and
			// slowApplyAsInt re-reads both sides from scratch.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// slowApplyAsInt acquires its own fence while this one is still held, and this
				// outer fence is released by the finally block after the delegate returns.
				slowApplyAsInt(left, right, operator);
				return;
			}

			final BufferIntegerVectorBlock lftBlock = lft.getBlock();
			final long lftPosition = lft.getPosition();
			// Reached only after the right pair validated; the slow path still re-resolves the
			// right side along with the left.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsInt(left, right, operator);
				return;
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Each index reads the current left and right values and writes the operator's result
			// back into the left slot.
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
	 * Integer buffer vectors support only the int operator variant; the long, double and float
	 * variants throw UnsupportedOperationException without touching either vector.
	 */
	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Fallback for applyAsInt that resolves both block and position pairs with the same volatile
	 * spin used by the arithmetic methods before applying the operator per element.
	 */
	@SuppressWarnings("unchecked")
	protected void slowApplyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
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

			BufferIntegerVectorBlock lftBlock = lft.getBlock();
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
			// Addresses are derived only from positions that validateBlock accepted, so each one
			// matches the block it was read with.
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
	 * Reads the left value first and the right value second and passes them to the operator in
	 * that order, so non-commutative operators see left as their first argument; for example (a,
	 * b) -> a - b with left 7 and right 2 writes 5 into the left slot.
	 */
	public static void applyOperation(int i, IntBinaryOperator operator, BufferIntegerVectorBlock rghtBlock,
			int rghtBlockAddr, BufferIntegerVectorBlock lftBlock, int lftBlockAddr) {
		// The result replaces the left value through writeInt, so a loop over i of this call fully
		// rewrites the left span with operator results.
		lftBlock.writeInt(lftBlockAddr + i,
				operator.applyAsInt(lftBlock.readInt(lftBlockAddr + i), rghtBlock.readInt(rghtBlockAddr + i)));
	}

}
