/*
 * Combines a vector whose blocks read longs from a buffer (the right argument) into a vector whose
 * blocks hold doubles in an array (the left argument), changing the left in place element by
 * element. Each operation takes a fence from the base class, casts both arguments, checks the
 * left's index range against the right's size, then resolves each side's block and position until
 * `validateBlock` accepts the pair. Element i of the right is read as a long, widened to double
 * and added to or written into element i of the left. `applyAsDouble` makes one plain attempt and
 * hands off to `slowApplyAsDouble` when validation fails; both use `applyOperation` per element.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding for a left vector backed by `ArrayDoubleVector` blocks and a right vector backed by
 * `BufferLongVectorBlock` blocks; operations are only provided in the long-into-double direction.
 */
public class BufferLongToArrayBlockDoubleVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// The fence may be null, so the finally block releases it only when one was handed out; it
		// is released even when a cast or index check throws.
		Object fence = acquireFence();

		try {
			// Generic casts are erased, so only `IBlockVector` is checked here; a vector with
			// another block type fails with ClassCastException when its block is assigned to the
			// typed local below.
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			// The element count comes from the right side alone, so a longer left keeps its
			// elements past this count unchanged.
			final int rghtLen = rght.size();

			// The range check runs before any block is read or written, so a rejected call changes
			// nothing in the left.
			lft.checkIndex(0, rghtLen);

			// Block and position are first read with plain getters; this pair is used only if
			// `validateBlock` accepts it.
			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// On a rejected pair, both values are re-read through the volatile getters until a
			// pair validates; the loop has no other exit, so it keeps spinning while validation
			// fails.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();

					if (ABlockVector.validateBlock(rghtBlock, rghtPosition))
						break;
				}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			// The left side is resolved the same way, after the right, so the two sides are
			// validated independently of each other.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition))
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();

					if (ABlockVector.validateBlock(lftBlock, lftPosition))
						break;
				}

			// Each long position is turned into an int offset inside its block; element i sits at
			// offset plus i. With a right offset of 4 and a left offset of 10, element 2 reads the
			// right at 6 and updates the left at 12.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Each long is widened to double for the addition; longs larger in magnitude than 2^53
			// can round to the nearest representable double.
			for (int i = 0; i < rghtLen; ++i)
				lftBlock.addDouble(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();

		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();

					if (ABlockVector.validateBlock(rghtBlock, rghtPosition))
						break;
				}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition))
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();

					if (ABlockVector.validateBlock(lftBlock, lftPosition))
						break;
				}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; ++i)
				lftBlock.addDouble(lftBlockAddr + i, Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();

		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();

					if (ABlockVector.validateBlock(rghtBlock, rghtPosition))
						break;
				}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition))
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();

					if (ABlockVector.validateBlock(lftBlock, lftPosition))
						break;
				}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; ++i)
				lftBlock.addDouble(lftBlockAddr + i, Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		Object fence = acquireFence();

		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();

					if (ABlockVector.validateBlock(rghtBlock, rghtPosition))
						break;
				}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition))
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();

					if (ABlockVector.validateBlock(lftBlock, lftPosition))
						break;
				}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// The negation happens in long arithmetic before widening, so Long.MIN_VALUE negates
			// to itself and is added as a negative double.
			for (int i = 0; i < rghtLen; ++i)
				lftBlock.addDouble(lftBlockAddr + i, -rghtBlock.readLong(rghtBlockAddr + i));
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();

		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();

					if (ABlockVector.validateBlock(rghtBlock, rghtPosition))
						break;
				}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition))
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();

					if (ABlockVector.validateBlock(lftBlock, lftPosition))
						break;
				}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; ++i)
				lftBlock.addDouble(lftBlockAddr + i, -Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();

		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();

					if (ABlockVector.validateBlock(rghtBlock, rghtPosition))
						break;
				}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition))
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();

					if (ABlockVector.validateBlock(lftBlock, lftPosition))
						break;
				}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; ++i)
				lftBlock.addDouble(lftBlockAddr + i, -Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		Object fence = acquireFence();

		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();

					if (ABlockVector.validateBlock(rghtBlock, rghtPosition))
						break;
				}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition))
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();

					if (ABlockVector.validateBlock(lftBlock, lftPosition))
						break;
				}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; ++i)
				lftBlock.writeDouble(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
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

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		// Of the four apply variants, only the double one is implemented for this pairing; the
		// int, long and float ones throw at once.
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object fence = acquireFence();

		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// Here the plain read is tried only once; on failure the whole call is redone by
			// `slowApplyAsDouble`, which takes its own fence while this method's fence is still
			// held; the return still passes through the finally block below.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			// A rejected left pair also switches to the slow path, and the right block already
			// read is discarded there and read again.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Elements are processed in ascending order, and each one reads the left's current
			// value before writing, so the operator sees values the loop has not yet changed.
			for (int i = 0; i < rghtLen; ++i)
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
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
	 * Same operation as `applyAsDouble`, but both sides are resolved with the volatile retry loops
	 * used by the plus and minus methods, so it only proceeds once both pairs validate.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object fence = acquireFence();

		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();

					if (ABlockVector.validateBlock(rghtBlock, rghtPosition))
						break;
				}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition))
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();

					if (ABlockVector.validateBlock(lftBlock, lftPosition))
						break;
				}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; ++i)
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Reads the left's current double and the right's long at offset i, passes the long widened to
	 * double as the operator's second argument, and writes the result back into the left. For
	 * example, with a multiplying operator, a left value of 2.5 and a right value of 3 store 7.5.
	 */
	public static void applyOperation(final int i, final DoubleBinaryOperator operator, final BufferLongVectorBlock rghtBlock, final int rghtBlockAddr, final ArrayDoubleVector lftBlock, final int lftBlockAddr) {
		lftBlock.writeDouble(lftBlockAddr + i, operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), rghtBlock.readLong(rghtBlockAddr + i)));
	}
}
