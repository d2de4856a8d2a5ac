/*
 * Combines a float-valued block vector (right) into a double-valued buffer block vector (left),
 * element by element and in place on left. Each operation casts both arguments, takes the element
 * count from right, asks left to check that range, then resolves each side to its backing block
 * and its offset inside that block. When a block/position pair read through the plain getters
 * fails validateBlock, the code spins on the volatile getters until a pair passes, and only then
 * starts the loop. Each float from right is widened to double and then added, subtracted, copied,
 * or passed with the current left value through a caller's operator. Only the double operator form
 * does work; the int, long and float forms throw UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

	/**
	 * (Internal) Binds a {@link ArrayFloatVector} to a {@link BufferDoubleVectorBlock}
	 * (*IMPORTANT*: never use this class unless you are sure that {@code left} is a {@link BufferDoubleVectorBlock}, and {@code right} is a {@link ArrayFloatVector}).
	 */
	public class ArrayBlockFloatToBufferDoubleVectorBinding extends AVectorBinding {

		@Override
		public void plus(final IVector left, final IVector right) {
			// The generic type arguments are erased, so these casts check only that each argument
			// is an IBlockVector; a block of the wrong type surfaces as a ClassCastException where
			// getBlock's result is assigned below.
			final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>)right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>)left;

			// Right's size alone sets how many elements are processed. Left is checked for the
			// range starting at 0 and spanning rghtLen before any block is touched, and a size of
			// 0 makes the loop below do nothing.
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			
			/* Input vector block */
			ArrayFloatVector rghtBlock = rght.getBlock();
			// The first read uses the plain getters. Only if that pair fails validateBlock does
			// the loop re-read both through the volatile getters, repeating with no limit on tries
			// until a pair passes.
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
			}

			/* Output vector block */
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			// Left is resolved the same way after right, so each side's block and position are
			// validated on their own.
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
			}
			// Both long positions are reduced to int offsets inside their blocks, and element i of
			// each vector sits at offset + i. With lftBlockAddr 8 and rghtBlockAddr 0, right
			// element 3 is added into left slot 11.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// addDouble adds to the stored value rather than replacing it; widening the float
				// to double loses nothing.
				lftBlock.addDouble(lftBlockAddr + i, rghtBlock.readFloat(rghtBlockAddr + i));
			}			
		}

		/**
		 * Resolves both blocks exactly as plus does; only the value added per element differs.
		 */
		@Override
		public void plusPositiveValues(final IVector left, final IVector right) {
			final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>)right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>)left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			
			/* Input vector block */
			ArrayFloatVector rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
			}

			/* Output vector block */
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Math.max(0, x) clamps negatives to 0, so right values -2.5 and 3 add 0 and 3 to
				// their left slots.
				lftBlock.addDouble(lftBlockAddr + i, Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i)));
			}
		}

		@Override
		public void plusNegativeValues(final IVector left, final IVector right) {
			final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>)right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>)left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			
			/* Input vector block */
			ArrayFloatVector rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
			}

			/* Output vector block */
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Math.min(0, x) keeps only negatives, so right values -2.5 and 3 add -2.5 and 0.
				lftBlock.addDouble(lftBlockAddr + i, Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i)));
			}				
		}

		@Override
		public void minus(final IVector left, final IVector right) {
			final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>)right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>)left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			
			/* Input vector block */
			ArrayFloatVector rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
			}

			/* Output vector block */
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
			}
			
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Adding the negated value subtracts right from left: left 5.0 with right 1.5
				// becomes 3.5.
				lftBlock.addDouble(lftBlockAddr + i, -rghtBlock.readFloat(rghtBlockAddr + i));
			}				
		}

		@Override
		public void minusPositiveValues(final IVector left, final IVector right) {
			final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>)right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>)left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			
			/* Input vector block */
			ArrayFloatVector rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
			}

			/* Output vector block */
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
			}
			
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// -max(0, x) subtracts only positive values: right 3 lowers the slot by 3, while
				// right -2.5 leaves it unchanged.
				lftBlock.addDouble(lftBlockAddr + i, -Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i)));
			}
		}

		@Override
		public void minusNegativeValues(final IVector left, final IVector right) {
			final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>)right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>)left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			
			/* Input vector block */
			ArrayFloatVector rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
			}

			/* Output vector block */
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
			}
			
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// -min(0, x) turns negatives positive and drops positives: right -2.5 raises the
				// slot by 2.5, while right 3 adds 0.
				lftBlock.addDouble(lftBlockAddr + i, -Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i)));
			}				
		}

		@Override
		public void copyFrom(final IVector left, final IVector right) {
			final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>)right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>)left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			
			/* Input vector block */
			ArrayFloatVector rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
			}

			/* Output vector block */
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// writeDouble replaces the left value instead of adding to it. Only slots from
				// lftBlockAddr up to lftBlockAddr + rghtLen are written, so any left slots past
				// that keep their values.
				lftBlock.writeDouble(lftBlockAddr + i, rghtBlock.readFloat(rghtBlockAddr + i));
			}				
		}

		@Override
		public boolean equals(final IVector left, final IVector right) {
			// TODO: implement this!
			return false;
		}

		/**
		 * The int, long and float operator forms are refused; only applyAsDouble does work for
		 * this pairing.
		 */
		@Override
		public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
			throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
		}

		@Override
		public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
			throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
		}

		/**
		 * Unlike the other operations, a failed first validation does not spin here. The whole
		 * call is handed to slowApplyAsDouble, which starts over from the casts and the length
		 * check.
		 */
		@Override
		public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
			final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>)right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>)left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			/* Input vector block */
			ArrayFloatVector rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Nothing has been written to left yet, so restarting the operation in the slow
				// path cannot apply the operator twice to any element.
				slowApplyAsDouble(left, right, operator);
				return;
			}

			/* Output vector block */
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Right has already passed validation here, but the slow path reads and validates
				// both sides again.
				slowApplyAsDouble(left, right, operator);
				return;
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// The loop passes only the index and both base offsets; applyOperation adds the
				// index to each offset itself.
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		}

		/**
		 * Float operators are refused as well, even though the right side holds floats.
		 */
		@Override
		public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
			throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
		}

		/**
		 * A version of {@link #applyAsDouble(IVector, IVector, DoubleBinaryOperator) applyAsDouble} that waits for the vector blocks to become valid.
		 */
		protected void slowApplyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
			// The casts and length check are repeated because this method receives the raw
			// arguments. From here it follows the same spin-until-valid steps as plus, so it
			// always finishes the operation once both sides pass.
			final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>)right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>)left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			/* Input vector block */
			ArrayFloatVector rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
			}

			/* Output vector block */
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
		}

		/**
		 * Applies the operator to one element pair: the current left double is the first argument,
		 * the widened right float is the second, and the result overwrites the left slot. With (a,
		 * b) -> a * b, left 2.0 and right 1.5 write 3.0. It is static and does no bounds or
		 * validity checks of its own, so callers must have resolved and validated both blocks
		 * first.
		 */
		public static void applyOperation(final int i, final DoubleBinaryOperator operator, final ArrayFloatVector rghtBlock, final int rghtBlockAddr,
				final BufferDoubleVectorBlock lftBlock, final int lftBlockAddr) {
			lftBlock.writeDouble(lftBlockAddr + i, operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), rghtBlock.readFloat(rghtBlockAddr + i)));
		}
	}
