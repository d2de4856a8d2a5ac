/*
 * Performs element-wise binary operations where both vectors are block vectors backed by
 * DirectDoubleVectorBlock, reading and writing doubles at raw memory addresses through UNSAFE.
 * Each operation takes a fence, casts both vectors, checks left against right's length, and turns
 * each vector's block and position into a base address, falling back to volatile re-reads when the
 * plain pair does not validate. A loop handling four doubles per pass walks 32-byte strides, and a
 * one-at-a-time loop finishes the rest. Mutating methods combine each left element with the
 * matching right element and store the result back into left, while equals only compares them. The
 * fence is released in a finally block, so early returns and exceptions still release it.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Left is the destination in every mutating method, and right's size sets how many elements are
 * touched. If left is longer, its trailing elements stay unchanged.
 */
public class DirectDoubleToDirectDoubleVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// acquireFence may return null. The finally block releases the fence only when it is
		// non-null, so each acquired fence is released exactly once on every exit path.
		Object fence = acquireFence();
		try {

			// Only the IBlockVector part of these casts is checked at run time. The
			// DirectDoubleVectorBlock type argument is erased and is not checked here.
			IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			int rghtLen = rght.size();
			// Runs before any raw write, so the range 0 to rghtLen on left is checked while no
			// memory has been touched yet.
			lft.checkIndex(0, rghtLen);

			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The plain getBlock and getPosition reads are tried first. Only when that pair fails
			// validateBlock does the code spin, re-reading the volatile block and position
			// together until they validate, so the address below comes from a pair that passed
			// validation.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
				}
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// Left is resolved the same way as right, independently. Each operand may need its own
			// spin before both addresses are ready.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(
						lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
				}
			}
			
			// The shift of 3 matches the 8-byte width of a double. equals below computes the byte
			// span as rghtLen<<3 with the same shift, so 10 elements span 80 bytes.
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			// The stride of 32 bytes is four doubles, matching the four statements per pass of the
			// loop below. The result bounds only the unrolled loop, and maxPos bounds the whole
			// run.
			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			// Each pass updates four consecutive doubles at offsets 0, 8, 16 and 24, then moves
			// both addresses 32 bytes forward. The two addresses advance in lockstep, so element i
			// of left always pairs with element i of right.
			while(rghtPos<maxUnroll) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + UNSAFE.getDouble(rghtPos));
				UNSAFE.putDouble(lftPos+8, UNSAFE.getDouble(lftPos+8) + UNSAFE.getDouble(rghtPos+8));
				UNSAFE.putDouble(lftPos+16, UNSAFE.getDouble(lftPos+16) + UNSAFE.getDouble(rghtPos+16));
				UNSAFE.putDouble(lftPos+24, UNSAFE.getDouble(lftPos+24) + UNSAFE.getDouble(rghtPos+24));
				rghtPos += 32;
				lftPos += 32;
			}
			// Handles whatever is left between the unrolled bound and maxPos, one double per pass.
			// With 10 elements, if two 32-byte passes covered 64 bytes, this loop runs twice for
			// the last 16 bytes. With zero elements neither loop runs.
			while (rghtPos<maxPos ) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + UNSAFE.getDouble(rghtPos));
				rghtPos += 8;
				lftPos += 8;
			}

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

			IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
				}
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(
						lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
				}
			}
			
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			while(rghtPos<maxUnroll) {
				// Math.max(0.0, r) drops negative right values. Left 1.5 with right -2.0 stays
				// 1.5, and with right 3.0 it becomes 4.5. A NaN on the right still propagates,
				// because Math.max returns NaN.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0.0d, UNSAFE.getDouble(rghtPos)));
				UNSAFE.putDouble(lftPos+8, UNSAFE.getDouble(lftPos+8) + Math.max(0.0d, UNSAFE.getDouble(rghtPos+8)));
				UNSAFE.putDouble(lftPos+16, UNSAFE.getDouble(lftPos+16) + Math.max(0.0d, UNSAFE.getDouble(rghtPos+16)));
				UNSAFE.putDouble(lftPos+24, UNSAFE.getDouble(lftPos+24) + Math.max(0.0d, UNSAFE.getDouble(rghtPos+24)));
				rghtPos += 32;
				lftPos += 32;
			}
			while (rghtPos<maxPos ) {
				// The tail applies the same clamp as the unrolled body. Both must change together,
				// or the last elements would follow a different rule.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0.0d, UNSAFE.getDouble(rghtPos)));
				rghtPos += 8;
				lftPos += 8;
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

			IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
				}
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(
						lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
				}
			}
			
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			while(rghtPos<maxUnroll) {
				// Math.min(0.0, r) keeps only negative right values. Left 1.0 with right -2.0
				// becomes -1.0, and with right 3.0 it stays 1.0.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0.0d, UNSAFE.getDouble(rghtPos)));
				UNSAFE.putDouble(lftPos+8, UNSAFE.getDouble(lftPos+8) + Math.min(0.0d, UNSAFE.getDouble(rghtPos+8)));
				UNSAFE.putDouble(lftPos+16, UNSAFE.getDouble(lftPos+16) + Math.min(0.0d, UNSAFE.getDouble(rghtPos+16)));
				UNSAFE.putDouble(lftPos+24, UNSAFE.getDouble(lftPos+24) + Math.min(0.0d, UNSAFE.getDouble(rghtPos+24)));
				rghtPos += 32;
				lftPos += 32;
			}
			while (rghtPos<maxPos ) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0.0d, UNSAFE.getDouble(rghtPos)));
				rghtPos += 8;
				lftPos += 8;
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

			IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
				}
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(
						lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
				}
			}
			
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			while(rghtPos<maxUnroll) {
				// The order is left minus right, so left 5.0 and right 2.0 leave 3.0 in left.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - UNSAFE.getDouble(rghtPos));
				UNSAFE.putDouble(lftPos+8, UNSAFE.getDouble(lftPos+8) - UNSAFE.getDouble(rghtPos+8));
				UNSAFE.putDouble(lftPos+16, UNSAFE.getDouble(lftPos+16) - UNSAFE.getDouble(rghtPos+16));
				UNSAFE.putDouble(lftPos+24, UNSAFE.getDouble(lftPos+24) - UNSAFE.getDouble(rghtPos+24));
				rghtPos += 32;
				lftPos += 32;
			}
			while (rghtPos<maxPos ) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - UNSAFE.getDouble(rghtPos));
				rghtPos += 8;
				lftPos += 8;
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

			IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
				}
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(
						lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
				}
			}
			
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			while(rghtPos<maxUnroll) {
				// Only positive right values are subtracted. Left 5.0 with right 2.0 becomes 3.0,
				// and with right -2.0 it stays 5.0.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0.0d, UNSAFE.getDouble(rghtPos)));
				UNSAFE.putDouble(lftPos+8, UNSAFE.getDouble(lftPos+8) - Math.max(0.0d, UNSAFE.getDouble(rghtPos+8)));
				UNSAFE.putDouble(lftPos+16, UNSAFE.getDouble(lftPos+16) - Math.max(0.0d, UNSAFE.getDouble(rghtPos+16)));
				UNSAFE.putDouble(lftPos+24, UNSAFE.getDouble(lftPos+24) - Math.max(0.0d, UNSAFE.getDouble(rghtPos+24)));
				rghtPos += 32;
				lftPos += 32;
			}
			while (rghtPos<maxPos ) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0.0d, UNSAFE.getDouble(rghtPos)));
				rghtPos += 8;
				lftPos += 8;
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

			IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
				}
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(
						lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
				}
			}
			
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			while(rghtPos<maxUnroll) {
				// Subtracting Math.min(0.0, r) adds the magnitude of a negative right value. Left
				// 5.0 with right -2.0 becomes 7.0, and with right 2.0 it stays 5.0.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0.0d, UNSAFE.getDouble(rghtPos)));
				UNSAFE.putDouble(lftPos+8, UNSAFE.getDouble(lftPos+8) - Math.min(0.0d, UNSAFE.getDouble(rghtPos+8)));
				UNSAFE.putDouble(lftPos+16, UNSAFE.getDouble(lftPos+16) - Math.min(0.0d, UNSAFE.getDouble(rghtPos+16)));
				UNSAFE.putDouble(lftPos+24, UNSAFE.getDouble(lftPos+24) - Math.min(0.0d, UNSAFE.getDouble(rghtPos+24)));
				rghtPos += 32;
				lftPos += 32;
			}
			while (rghtPos<maxPos ) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0.0d, UNSAFE.getDouble(rghtPos)));
				rghtPos += 8;
				lftPos += 8;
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

			IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
				}
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(
						lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
				}
			}
			
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			while(rghtPos<maxUnroll) {
				// Overwrites left's first rghtLen doubles with right's values. Left's previous
				// contents are never read.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(rghtPos));
				UNSAFE.putDouble(lftPos+8, UNSAFE.getDouble(rghtPos+8));
				UNSAFE.putDouble(lftPos+16, UNSAFE.getDouble(rghtPos+16));
				UNSAFE.putDouble(lftPos+24, UNSAFE.getDouble(rghtPos+24));
				rghtPos += 32;
				lftPos += 32;
			}
			while (rghtPos<maxPos ) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(rghtPos));
				rghtPos += 8;
				lftPos += 8;
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		Object fence = acquireFence();
		try {

			// Sizes are compared before the casts and the range check, so vectors of different
			// lengths return false without resolving any address. The return inside try still
			// passes through finally.
			if(right.size() != left.size()) {
				return false;
			}
			
			IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
				}
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(
						lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
				}
			}
			
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			// No unrolled split here; the bound is simply the byte span of right. For example, 10
			// elements set the bound 80 bytes past rghtPos.
			long maxUnroll = rghtPos + (rghtLen<<3);

			while(rghtPos<maxUnroll) {
				// Compares raw bit patterns rather than using ==. A NaN therefore equals a NaN
				// with the same bits, while 0.0 and -0.0 compare unequal. The first mismatch
				// returns false at once.
				if(Double.doubleToLongBits(UNSAFE.getDouble(rghtPos)) != Double.doubleToLongBits(UNSAFE.getDouble(lftPos))) {
					return false;
				}
				rghtPos += 8;
				lftPos += 8;
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
		// Reached only after every element matched, including the empty case where the loop never
		// runs.
		return true;
	}
	
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		// Storage here is double, so the int, long and float operator forms are rejected. Only
		// applyAsDouble does work.
		throw new UnsupportedOperationException(
				"This method is not implemented for this class "
						+ getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right,
			LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class "
						+ getClass().getName());
	}
	
	@Override
	public void applyAsFloat(IVector left, IVector right,
			FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class "
						+ getClass().getName());
	}
	
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {

			IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Unlike the fixed operations, a failed plain validation of either operand hands the
			// whole call to slowApplyAsDouble and returns. The outer fence stays held until this
			// method's finally runs.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}
			
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			while(rghtPos<maxUnroll) {
				// applyOperation reads the left element, then the right one, and stores the
				// operator's result into left, so the operator receives its arguments in left,
				// right order.
				applyOperation(operator, rghtPos, lftPos);
				applyOperation(operator, rghtPos+8, lftPos+8);
				applyOperation(operator, rghtPos+16, lftPos+16);
				applyOperation(operator, rghtPos+24, lftPos+24);
				rghtPos += 32;
				lftPos += 32;
			}
			// The tail is skipped when the unrolled loop's bound already equals maxPos.
			if(maxPos != maxUnroll) {
				doRemains(operator, rghtPos, lftPos, maxPos);
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Repeats the checks and addressing of applyAsDouble with its own fence, but spins on the
	 * volatile block and position reads instead of giving up. It therefore always proceeds to the
	 * loops once both pairs validate.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {

			IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
				}
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(
						lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
				}
			}
			
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			while(rghtPos<maxUnroll) {
				applyOperation(operator, rghtPos, lftPos);
				applyOperation(operator, rghtPos+8, lftPos+8);
				applyOperation(operator, rghtPos+16, lftPos+16);
				applyOperation(operator, rghtPos+24, lftPos+24);
				rghtPos += 32;
				lftPos += 32;
			}
			if(maxPos != maxUnroll) {
				doRemains(operator, rghtPos, lftPos, maxPos);
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	/**
	 * Takes absolute addresses and does one read-modify-write of a single left double. It is
	 * static and shared by both apply paths, so a change here alters the unrolled body and the
	 * tail alike.
	 */
	public static void applyOperation(DoubleBinaryOperator operator, long rghtPos, long lftPos) {
		UNSAFE.putDouble(lftPos, operator.applyAsDouble(UNSAFE.getDouble(lftPos), UNSAFE.getDouble(rghtPos)));
	}
	
	/**
	 * Takes the addresses by value, so the caller's rghtPos and lftPos are not advanced. It stops
	 * when rghtPos reaches maxPos and does nothing if it already has.
	 */
	public static void doRemains(DoubleBinaryOperator operator, long rghtPos, long lftPos, long maxPos) {
		while (rghtPos<maxPos ) {
			applyOperation(operator, rghtPos, lftPos);
			rghtPos += 8;
			lftPos += 8;
		}
	}

}
