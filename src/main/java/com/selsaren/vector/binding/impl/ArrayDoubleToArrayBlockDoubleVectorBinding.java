package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binds a plain double array vector on the right to a block-backed double vector on the left.
 * Every operation writes into the left vector's block, starting at the left's position inside that
 * block, for as many elements as the right vector holds.
 */
public class ArrayDoubleToArrayBlockDoubleVectorBinding extends AVectorBinding {

	@SuppressWarnings("unchecked")
	@Override
	public void plus(IVector left, IVector right) {

		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		// The plain reads of block and position are tried first. Only when validateBlock rejects
		// that pair are the volatile getters used, so the common path avoids volatile reads.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Only try this in the worst case.
			lftBlock = lft.getBlockVolatile();
			lftPosition = lft.getPositionVolatile();
			// Block and position are reread together on every pass, because a block checked
			// against a position from a different read could send the writes to the wrong place.
			// The loop has no limit and spins until some pair passes validation.
			while (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Busy waiting until we can get a correct block
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			}
		}
		double[] rghtArray = rght.getUnderlying();
		// We need to get the position inside the block
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Goes through addDouble on the block, never through a raw array, so the block decides
			// how each addition is stored.
			lftBlock.addDouble(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Only try this in the worst case.
			lftBlock = lft.getBlockVolatile();
			lftPosition = lft.getPositionVolatile();
			while (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Busy waiting until we can get a correct block
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			}
		}
		double[] rghtArray = rght.getUnderlying();
		// We need to get the position inside the block
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Negative right values add 0.0, so only the positive part of each element changes the
			// left. For example, right {3, -2} adds {3, 0}.
			lftBlock.addDouble(lftBlockAddr + i, Math.max(0.0, rghtArray[i]));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Only try this in the worst case.
			lftBlock = lft.getBlockVolatile();
			lftPosition = lft.getPositionVolatile();
			while (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Busy waiting until we can get a correct block
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			}
		}
		double[] rghtArray = rght.getUnderlying();
		// We need to get the position inside the block
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Only the negative part is added, so right {3, -2} adds {0, -2}.
			lftBlock.addDouble(lftBlockAddr + i, Math.min(0.0, rghtArray[i]));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void minus(IVector left, IVector right) {
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Only try this in the worst case.
			lftBlock = lft.getBlockVolatile();
			lftPosition = lft.getPositionVolatile();
			while (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Busy waiting until we can get a correct block
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			}
		}
		double[] rghtArray = rght.getUnderlying();
		// We need to get the position inside the block
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Subtraction is done as the addition of a negated value, because the block offers
			// addDouble but this code uses no subtract call.
			lftBlock.addDouble(lftBlockAddr + i, -rghtArray[i]);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Only try this in the worst case.
			lftBlock = lft.getBlockVolatile();
			lftPosition = lft.getPositionVolatile();
			while (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Busy waiting until we can get a correct block
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			}
		}
		double[] rghtArray = rght.getUnderlying();
		// We need to get the position inside the block
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Subtracts only the positive part, so right {3, -2} changes the left by {-3, 0}.
			lftBlock.addDouble(lftBlockAddr + i, -Math.max(0.0, rghtArray[i]));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Only try this in the worst case.
			lftBlock = lft.getBlockVolatile();
			lftPosition = lft.getPositionVolatile();
			while (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Busy waiting until we can get a correct block
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			}
		}
		double[] rghtArray = rght.getUnderlying();
		// We need to get the position inside the block
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Subtracts only the negative part, so right {3, -2} changes the left by {0, +2}.
			lftBlock.addDouble(lftBlockAddr + i, -Math.min(0.0, rghtArray[i]));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void copyFrom(IVector left, IVector right) {
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Only try this in the worst case.
			lftBlock = lft.getBlockVolatile();
			lftPosition = lft.getPositionVolatile();
			while (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Busy waiting until we can get a correct block
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			}
		}
		double[] rghtArray = rght.getUnderlying();
		// We need to get the position inside the block
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Overwrites values instead of adding them. Left elements at and beyond rghtLen are
			// left untouched.
			lftBlock.writeDouble(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(IVector left, IVector right) {
		// Vectors of different sizes are unequal at once, before any casts or block lookups take
		// place.
		if ((right.size()) != (left.size())) {
			return false;
		}
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Only try this in the worst case.
			lftBlock = lft.getBlockVolatile();
			lftPosition = lft.getPositionVolatile();
			while (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Busy waiting until we can get a correct block
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			}
		}
		double[] rghtArray = rght.getUnderlying();
		// We need to get the position inside the block
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Compares bit patterns instead of using ==, so NaN equals NaN, while 0.0 and -0.0
			// count as different.
			if ((Double.doubleToLongBits(rghtArray[i])) != (Double.doubleToLongBits(lftBlock.readDouble(lftBlockAddr + i)))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(("This method is not implemented for this class " + (getClass().getName())));
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(("This method is not implemented for this class " + (getClass().getName())));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final ArrayDoubleVector lftBlock = lft.getBlock();
		final long lftPosition = lft.getPosition();
		// Unlike the other operations, this one does not spin here. A rejected pair hands the
		// whole call to slowApplyAsDouble, which reads block and position again from the start.
		if (!(ABlockVector.validateBlock(lftBlock, lftPosition))) {
			// Trying my luck
			this.slowApplyAsDouble(left, right, operator);
			return;
		}
		double[] rghtArray = rght.getUnderlying();
		// We need to get the position inside the block
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			ArrayDoubleToArrayBlockDoubleVectorBinding.applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(("This method is not implemented for this class " + (getClass().getName())));
	}

	@SuppressWarnings("unchecked")
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!(ABlockVector.validateBlock(lftBlock, lftPosition))) {
			// Only try this in the worst case.
			lftBlock = lft.getBlockVolatile();
			lftPosition = lft.getPositionVolatile();
			while (!(ABlockVector.validateBlock(lftBlock, lftPosition))) {
				// Busy waiting until we can get a correct block
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} 
		}
		double[] rghtArray = rght.getUnderlying();
		// We need to get the position inside the block
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			ArrayDoubleToArrayBlockDoubleVectorBinding.applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Reads the current left value and passes it to the operator as the first argument, with the
	 * right value as the second, then writes the result back to the same slot.
	 */
	public static void applyOperation(int i, DoubleBinaryOperator operator, double[] rghtArray, ArrayDoubleVector lftBlock, int lftBlockAddr) {
		lftBlock.writeDouble((lftBlockAddr + i), operator.applyAsDouble(lftBlock.readDouble((lftBlockAddr + i)), rghtArray[i]));
	}
}
