/*
 * Adds, subtracts, copies, compares or combines int elements from a right vector whose block is a
 * BufferIntegerVectorBlock into a left vector whose block is an ArrayIntegerVector, always writing
 * results into left. Each operation acquires a fence, casts both vectors to IBlockVector, checks
 * left's range from 0 over right's size, and resolves each side's block and position, re-reading
 * through the volatile getters until ABlockVector.validateBlock accepts the pair. It then turns
 * positions into int offsets and walks right's length element by element. The fence is released in
 * finally when non-null, and applyAsInt alone defers to slowApplyAsInt on a failed plain read.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 *
 * Implementation for a binding between a block vector backed by an ArrayIntegerVector (left) and a block vector
 * backed by a BufferIntegerVectorBlock (right).
 *
 */
public class BufferIntegerToArrayBlockIntegerVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element to the matching left element in place through addInt, so left
	 * accumulates rather than being overwritten; for example left 10 and right 3 give 13.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// Every early return or exception below still passes through the finally block, which
		// releases this fence only when it is non-null.
		Object fence = acquireFence();
		try {
			// fast paths
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			// These generic casts are unchecked, so a wrong element type would only show up as a
			// ClassCastException when getBlock's result is assigned below.
			IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;
			// Right's size bounds every loop, so left elements beyond this length are left
			// untouched.
			int rghtLen = rght.size();

			// Asks the left vector to check the range starting at 0 with right's length before any
			// block is read, so no element of left is changed if that check throws.
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// The plain getters are tried first; only when validateBlock rejects that block and
			// position pair does the loop re-read both through the volatile getters, repeating
			// until a pair passes.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Left is resolved with the same plain-then-volatile pattern as right, after right's
			// block is settled.
			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Both positions are long values; getBlockPosition turns each into the int offset that
			// readInt and addInt index from, with element i at offset plus i.
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Element i of right pairs with element i of left, each shifted by its own block
			// offset; with offsets 4 and 0, right's slot 4 feeds left's slot 0.
			for (int i = 0; ((i < rghtLen)); i++) {
				lftBlock.addInt(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
			}

		} finally {
			// acquireFence may return null, in which case there is nothing to release.
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Adds only positive right elements; Math.max(0, v) turns any negative value into 0, so right
	 * 7 adds 7 while right -5 adds nothing.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			// fast paths
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;
			int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; ((i < rghtLen)); i++) {
				lftBlock.addInt(lftBlockAddr + i, Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only negative right elements; Math.min(0, v) turns positives into 0, so right -5 adds
	 * -5 while right 7 adds nothing.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			// fast paths
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;
			int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; ((i < rghtLen)); i++) {
				lftBlock.addInt(lftBlockAddr + i, Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts right from left by adding the negated value, so left 10 and right 3 give 7.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			// fast paths
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;
			int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; ((i < rghtLen)); i++) {
				// Int negation wraps, so a right value of Integer.MIN_VALUE negates to itself and
				// is added unchanged.
				lftBlock.addInt(lftBlockAddr + i, -rghtBlock.readInt(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive right elements: right 7 gives -max(0, 7) = -7 added, while right -5
	 * gives -0 and leaves left as it was.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			// fast paths
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;
			int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; ((i < rghtLen)); i++) {
				lftBlock.addInt(lftBlockAddr + i, -Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only negative right elements: right -5 gives -min(0, -5) = 5 added, so left 10
	 * becomes 15, while right 7 adds nothing.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			// fast paths
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;
			int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; ((i < rghtLen)); i++) {
				lftBlock.addInt(lftBlockAddr + i, -Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites left's first right-size elements with right's values through writeInt instead of
	 * accumulating with addInt.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			// fast paths
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;
			int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; ((i < rghtLen)); i++) {
				lftBlock.writeInt(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Reports whether both vectors hold the same int values in order, reading both blocks without
	 * writing to either.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			// Sizes are compared before any cast or block lookup, so vectors of different length
			// are unequal without touching their contents.
			if (right.size() != left.size()) {
				return false;
			}
			// fast paths
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;
			int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; ((i < rghtLen)); i++) {
				// Stops at the first mismatch; right [1, 2, 3] against left [1, 5, 3] returns
				// false at i = 1 without reading index 2.
				if (rghtBlock.readInt(rghtBlockAddr + i) != lftBlock.readInt(lftBlockAddr + i)) {
					return false;
				}
			}
			// Reached only when every index matched, which includes two empty vectors; the finally
			// block still releases the fence after this return.
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Replaces each left element with operator(left value, right value) via applyOperation; unlike
	 * the other operations it does not spin here when a plain read fails validation.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			// fast paths
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;
			int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// A rejected right pair hands the whole operation to slowApplyAsInt, which starts over
			// and acquires its own fence while this one is still held until the finally below.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsInt(left, right, operator);
				return;
			}

			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			// A rejected left pair also falls back to the slow path even though right's block was
			// already valid.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsInt(left, right, operator);
				return;
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Each index is handled by applyOperation, so operator order and offsets match the
			// slow path exactly.
			for (int i = 0; ((i < rghtLen)); i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * This and the double and float variants always throw UnsupportedOperationException, without
	 * acquiring a fence or checking the vectors.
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
	 * Slow path for applyAsInt: same per-element work, but block lookup re-reads through the
	 * volatile getters until validateBlock passes instead of giving up.
	 */
	protected void slowApplyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			// slow path
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;
			int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// May loop for as long as validateBlock keeps rejecting the re-read pair; there is no
			// retry limit.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; ((i < rghtLen)); i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Stateless helper shared by both applyAsInt paths, handling a single index i with each
	 * block's own offset.
	 */
	public static void applyOperation(
			int i,
			IntBinaryOperator operator,
			BufferIntegerVectorBlock rghtBlock,
			int rghtBlockAddr,
			ArrayIntegerVector lftBlock,
			int lftBlockAddr) {
		// The left value is passed first and the right value second, so with subtraction as
		// operator, left 10 and right 3 store 7, not -7.
		lftBlock.writeInt(
				lftBlockAddr + i,
				operator.applyAsInt(lftBlock.readInt(lftBlockAddr + i), rghtBlock.readInt(rghtBlockAddr + i)));
	}
}
