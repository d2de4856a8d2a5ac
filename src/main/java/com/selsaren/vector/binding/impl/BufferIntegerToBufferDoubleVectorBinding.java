/*
 * Applies element-wise updates from a vector of int buffer blocks (right) into a vector of double
 * buffer blocks (left), widening each int to double. Each operation acquires a fence from
 * acquireFence, casts both arguments and checks left against the right-hand length. It then
 * snapshots each vector's block and position and walks rght.size() elements, writing or
 * accumulating into left. When a snapshot fails validateBlock, most methods spin on the volatile
 * getters until a valid pair appears, while applyAsDouble hands off to slowApplyAsDouble. Int,
 * long and float operators throw UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class BufferIntegerToBufferDoubleVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// acquireFence may return null, so the finally block releases only a non-null fence; the
		// try also makes sure the fence is released when a cast or checkIndex throws.
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			// The right vector's size drives the loop, so a longer left vector keeps its elements
			// past rghtLen untouched; a size of zero still takes the fence and validates both
			// blocks but writes nothing.
			final int rghtLen = rght.size();
			// Left is checked against the range starting at 0 with length rghtLen before any
			// element is read or written.
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// The plain getters are tried first; only if that pair fails validateBlock are block
			// and position re-read together through the volatile getters, repeating with no bound
			// or back-off until validateBlock accepts them, so the loop never uses a pair that
			// failed validation.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()));
			}

			// Left's snapshot is taken after right's and follows the same plain-then-volatile
			// retry.
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
			}

			// getBlockPosition turns each long position into an int base address inside its block;
			// element i is then read or written at base + i in both blocks.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				// addDouble accumulates rather than overwrites; each int widens to double exactly,
				// e.g. left 1.5 plus right 2 leaves 3.5.
				lftBlock.addDouble(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Same steps as plus; only the amount added per element differs.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()));
			}

			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				// Math.max(0, x) drops negatives: right 5 adds 5.0 to left, right -3 adds 0.0 and
				// leaves that left element as it was.
				lftBlock.addDouble(lftBlockAddr + i, Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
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
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()));
			}

			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				// Math.min(0, x) keeps only negatives: right -3 adds -3.0, right 5 adds 0.0.
				lftBlock.addDouble(lftBlockAddr + i, Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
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
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()));
			}

			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				// Negation happens in int arithmetic before widening, so Integer.MIN_VALUE negates
				// to itself and is added; every other value is subtracted exactly, e.g. left 10.0
				// with right 4 becomes 6.0.
				lftBlock.addDouble(lftBlockAddr + i, -rghtBlock.readInt(rghtBlockAddr + i));
			}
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
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()));
			}

			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				// Only positive right values are subtracted: right 4 turns left 10.0 into 6.0,
				// while right -4 subtracts 0.
				lftBlock.addDouble(lftBlockAddr + i, -Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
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
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()));
			}

			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				// A negative right value is made positive and added, so right -4 turns left 10.0
				// into 14.0 while positives add 0; as in minus, Integer.MIN_VALUE negates to
				// itself in int arithmetic.
				lftBlock.addDouble(lftBlockAddr + i, -Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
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
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()));
			}

			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				// writeDouble overwrites instead of accumulating, so the first rghtLen left
				// elements end up equal to right's values; every int converts to double exactly.
				lftBlock.writeDouble(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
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
	 * For this pairing only the DoubleBinaryOperator form runs; the int, long and float operator
	 * forms throw UnsupportedOperationException naming the runtime class.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// Unlike the other operations, a failed plain snapshot does not spin here; the whole
			// call goes to slowApplyAsDouble, which redoes the size check and both snapshots from
			// scratch. It runs inside this try, so it acquires its own fence while this one is
			// still held, and this one is released only after it returns.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {

				// Each element is combined in place through applyOperation, in ascending index
				// order.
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
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Retry path for applyAsDouble: same steps as the fast path, but an invalid snapshot is
	 * re-read through the volatile getters until validateBlock accepts it; being protected,
	 * subclasses can override it.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()));
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {

				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Reads left and right element i at their block addresses and passes them to the operator as
	 * (left, right), with the int widened to double; the result is stored back into left, e.g.
	 * operator (a, b) -> a * b with left 2.5 and right 4 writes 10.0. It takes no fence and does
	 * no validation, so callers must pass blocks and addresses that have already been validated.
	 */
	public static void applyOperation(int i, DoubleBinaryOperator operator, BufferIntegerVectorBlock rghtBlock, final int rghtBlockAddr, BufferDoubleVectorBlock lftBlock, final int lftBlockAddr) {

			lftBlock.writeDouble(lftBlockAddr + i, operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), rghtBlock.readInt(rghtBlockAddr + i)));

	}


}
