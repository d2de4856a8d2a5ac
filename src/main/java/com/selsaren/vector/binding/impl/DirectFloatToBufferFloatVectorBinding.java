/*
 * Applies element-wise arithmetic, copying, comparison and custom float operators where the left
 * vector stores floats in buffer blocks and the right vector's floats are read straight from
 * memory addresses through UNSAFE. Every public operation that does work follows one sequence:
 * acquire a fence, cast both vectors, check the left range against the right size, obtain a
 * validated block and position for each side, turn them into a raw byte address on the right and
 * an int element index on the left, then walk both in lockstep. The right size alone bounds each
 * walk, and results are written into the left vector in place. The float operator path hands each
 * element to applyOperation and the tail to doRemains.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Left operands must be block vectors over BufferFloatVectorBlock and right operands block vectors
 * over DirectFloatVectorBlock; the generic casts in each method are unchecked, so a vector of
 * another block type surfaces as a ClassCastException when getBlock's result is stored in the
 * typed local.
 */
public class DirectFloatToBufferFloatVectorBinding extends AVectorBinding {


	/**
	 * Adds each right element to the left element at the same index, so left[k] becomes left[k] +
	 * right[k] for every k below the right size; left elements past that size are not touched.
	 */
	@Override
	public void plus(IVector vLeft, IVector vRight) {
		// Stays null if acquireFence throws, so the finally block releases only a fence that was
		// actually obtained.
		Object fence=null;
		try {
			fence=acquireFence();
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> right=(IBlockVector<DirectFloatVectorBlock>)vRight;
		@SuppressWarnings("unchecked")
		final IBlockVector<BufferFloatVectorBlock> left=(IBlockVector<BufferFloatVectorBlock>)vLeft;
		// The right size bounds the whole walk; the left size is not used to size the loops here.
		final int rightLength = right.size();

		// Runs before any element is read or written, and covers relative indices 0 up to
		// rightLength, which is every left index the loops below touch.
		left.checkIndex(0, rightLength);

		// A plain read is tried first; the volatile reads below are used only when this pair does
		// not validate.
		DirectFloatVectorBlock rightCurrentBlock = right.getBlock();
		long rightPosition = right.getPosition();
		long rightPos;

		if (!ABlockVector.validateBlock(rightCurrentBlock, rightPosition)) {
			// spin until a consistent block and position are read
			do {
				rightCurrentBlock = right.getBlockVolatile();
				rightPosition = right.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightCurrentBlock, rightPosition));
		}
		// Converts the validated block and position into a raw byte address for UNSAFE; the 2 is
		// the shift for 4-byte floats, matching the 4-byte step of the loops.
		rightPos = getPos(rightCurrentBlock, rightPosition, 2);

		// The left side gets the same plain-then-volatile treatment independently, so the two
		// blocks may be validated at different moments.
		BufferFloatVectorBlock leftCurrentBlock = left.getBlock();
		long leftPosition = left.getPosition();
		int leftPos;
		if (!ABlockVector.validateBlock(leftCurrentBlock, leftPosition)) {
			do {
				leftCurrentBlock = left.getBlockVolatile();
				leftPosition = left.getPositionVolatile();
			} while (!ABlockVector.validateBlock(leftCurrentBlock, leftPosition));
		}

		// Left elements are addressed by int index within the block rather than by address, so i
		// below counts floats while rightPos counts bytes.
		leftPos = ABlockVector.getBlockPosition(leftPosition);

		// Byte address just past the last right float, used as the bound of the tail loop.
		final long endPos = getMaxPos(rightPos, rightLength, 2);

		// Bound for the four-at-a-time loop, which moves 16 bytes per pass; e.g. for 10 floats at
		// address A, passes at A and A+16 cover indices 0 to 7 and the tail loop handles 8 and 9
		// at A+32 and A+36.
		final long endLoopPos = getMaxUnroll(rightPos, rightLength, 2, 16);
		int i = 0;
		// loop unrolled by four floats
		for (; rightPos < endLoopPos; rightPos += 16, i += 4) {

			// rightPos and i advance together, 16 bytes for four floats, so byte offsets 4, 8 and
			// 12 pair with left indices i+1, i+2 and i+3.
			leftCurrentBlock.writeFloat(leftPos+i,leftCurrentBlock.readFloat(leftPos+i)+UNSAFE.getFloat(rightPos));
			leftCurrentBlock.writeFloat(leftPos+i+1,leftCurrentBlock.readFloat(leftPos+i+1)+UNSAFE.getFloat(rightPos + 4));
			leftCurrentBlock.writeFloat(leftPos+i+2,leftCurrentBlock.readFloat(leftPos+i+2)+UNSAFE.getFloat(rightPos + 8));
			leftCurrentBlock.writeFloat(leftPos+i+3,leftCurrentBlock.readFloat(leftPos+i+3)+UNSAFE.getFloat(rightPos + 12));
		}


		// Handles whatever the unrolled loop left, one float per pass; it runs zero times when
		// endLoopPos already equals endPos.
		for (; rightPos < endPos; rightPos += 4, i++) {
			leftCurrentBlock.writeFloat(leftPos+i,leftCurrentBlock.readFloat(leftPos+i)+UNSAFE.getFloat(rightPos));

		}
		}
		finally {
			// Reached on every exit, including an exception from the range check or the block
			// reads.
			if(fence != null) releaseFence(fence);
		}
		
	}

	/**
	 * Adds only positive right values: Math.max clamps negatives to 0, so left 5 with right -3
	 * stays 5 while right 2 makes it 7; a NaN right value still passes through Math.max and turns
	 * the left element into NaN.
	 */
	@Override
	public void plusPositiveValues(IVector vLeft, IVector vRight) {

		Object fence=null;
		try {
			fence=acquireFence();
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> right=(IBlockVector<DirectFloatVectorBlock>)vRight;
		@SuppressWarnings("unchecked")
		final IBlockVector<BufferFloatVectorBlock> left=(IBlockVector<BufferFloatVectorBlock>)vLeft;
		final int rightLength = right.size();

		left.checkIndex(0, rightLength);

		DirectFloatVectorBlock rightCurrentBlock = right.getBlock();
		long rightPosition = right.getPosition();
		long rightPos;

		if (!ABlockVector.validateBlock(rightCurrentBlock, rightPosition)) {
			do {
				rightCurrentBlock = right.getBlockVolatile();
				rightPosition = right.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightCurrentBlock, rightPosition));
		}
		rightPos = getPos(rightCurrentBlock, rightPosition, 2);

		BufferFloatVectorBlock leftCurrentBlock = left.getBlock();
		long leftPosition = left.getPosition();
		int leftPos;
		if (!ABlockVector.validateBlock(leftCurrentBlock, leftPosition)) {
			do {
				leftCurrentBlock = left.getBlockVolatile();
				leftPosition = left.getPositionVolatile();
			} while (!ABlockVector.validateBlock(leftCurrentBlock, leftPosition));
		}

		leftPos = ABlockVector.getBlockPosition(leftPosition);

		final long endPos = getMaxPos(rightPos, rightLength, 2);

		final long endLoopPos = getMaxUnroll(rightPos, rightLength, 2, 16);
		int i = 0;
		for (; rightPos < endLoopPos; rightPos += 16, i += 4) {
			leftCurrentBlock.writeFloat(leftPos+i,leftCurrentBlock.readFloat(leftPos+i)+Math.max(0.0f,UNSAFE.getFloat(rightPos)));
			leftCurrentBlock.writeFloat(leftPos+i+1,leftCurrentBlock.readFloat(leftPos+i+1)+Math.max(0.0f,UNSAFE.getFloat(rightPos + 4)));
			leftCurrentBlock.writeFloat(leftPos+i+2,leftCurrentBlock.readFloat(leftPos+i+2)+Math.max(0.0f,UNSAFE.getFloat(rightPos + 8)));
			leftCurrentBlock.writeFloat(leftPos+i+3,leftCurrentBlock.readFloat(leftPos+i+3)+Math.max(0.0f,UNSAFE.getFloat(rightPos + 12)));
		}

		for (; rightPos < endPos; rightPos += 4, i++) {
			leftCurrentBlock.writeFloat(leftPos+i,leftCurrentBlock.readFloat(leftPos+i)+Math.max(0.0f,UNSAFE.getFloat(rightPos)));

		}
		}
		finally {
			if(fence != null) releaseFence(fence);
		}

	}

	/**
	 * Adds only negative right values, clamping positives to 0 with Math.min; left 5 with right -3
	 * becomes 2, while with right 4 it stays 5.
	 */
	@Override
	public void plusNegativeValues(IVector vLeft, IVector vRight) {

		Object fence=null;
		try {
			fence=acquireFence();
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> right=(IBlockVector<DirectFloatVectorBlock>)vRight;
		@SuppressWarnings("unchecked")
		final IBlockVector<BufferFloatVectorBlock> left=(IBlockVector<BufferFloatVectorBlock>)vLeft;
		final int rightLength = right.size();

		left.checkIndex(0, rightLength);

		DirectFloatVectorBlock rightCurrentBlock = right.getBlock();
		long rightPosition = right.getPosition();
		long rightPos;

		if (!ABlockVector.validateBlock(rightCurrentBlock, rightPosition)) {
			do {
				rightCurrentBlock = right.getBlockVolatile();
				rightPosition = right.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightCurrentBlock, rightPosition));
		}
		rightPos = getPos(rightCurrentBlock, rightPosition, 2);

		BufferFloatVectorBlock leftCurrentBlock = left.getBlock();
		long leftPosition = left.getPosition();
		int leftPos;
		if (!ABlockVector.validateBlock(leftCurrentBlock, leftPosition)) {
			do {
				leftCurrentBlock = left.getBlockVolatile();
				leftPosition = left.getPositionVolatile();
			} while (!ABlockVector.validateBlock(leftCurrentBlock, leftPosition));
		}

		leftPos = ABlockVector.getBlockPosition(leftPosition);

		final long endPos = getMaxPos(rightPos, rightLength, 2);

		final long endLoopPos = getMaxUnroll(rightPos, rightLength, 2, 16);
		int i = 0;
		for (; rightPos < endLoopPos; rightPos += 16, i += 4) {
			leftCurrentBlock.writeFloat(leftPos+i,leftCurrentBlock.readFloat(leftPos+i)+Math.min(0.0f,UNSAFE.getFloat(rightPos)));
			leftCurrentBlock.writeFloat(leftPos+i+1,leftCurrentBlock.readFloat(leftPos+i+1)+Math.min(0.0f,UNSAFE.getFloat(rightPos + 4)));
			leftCurrentBlock.writeFloat(leftPos+i+2,leftCurrentBlock.readFloat(leftPos+i+2)+Math.min(0.0f,UNSAFE.getFloat(rightPos + 8)));
			leftCurrentBlock.writeFloat(leftPos+i+3,leftCurrentBlock.readFloat(leftPos+i+3)+Math.min(0.0f,UNSAFE.getFloat(rightPos + 12)));
		}

		for (; rightPos < endPos; rightPos += 4, i++) {
			leftCurrentBlock.writeFloat(leftPos+i,leftCurrentBlock.readFloat(leftPos+i)+Math.min(0.0f,UNSAFE.getFloat(rightPos)));

		}
		}
		finally {
			if(fence != null) releaseFence(fence);
		}

	}

	/**
	 * Subtracts each right element from the left one at the same index, so left[k] becomes left[k]
	 * - right[k] over the right size.
	 */
	@Override
	public void minus(IVector vLeft, IVector vRight) {
		Object fence=null;
		try {
			fence=acquireFence();
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> right=(IBlockVector<DirectFloatVectorBlock>)vRight;
		@SuppressWarnings("unchecked")
		final IBlockVector<BufferFloatVectorBlock> left=(IBlockVector<BufferFloatVectorBlock>)vLeft;
		final int rightLength = right.size();

		left.checkIndex(0, rightLength);

		DirectFloatVectorBlock rightCurrentBlock = right.getBlock();
		long rightPosition = right.getPosition();
		long rightPos;

		if (!ABlockVector.validateBlock(rightCurrentBlock, rightPosition)) {
			do {
				rightCurrentBlock = right.getBlockVolatile();
				rightPosition = right.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightCurrentBlock, rightPosition));
		}
		rightPos = getPos(rightCurrentBlock, rightPosition, 2);

		BufferFloatVectorBlock leftCurrentBlock = left.getBlock();
		long leftPosition = left.getPosition();
		int leftPos;
		if (!ABlockVector.validateBlock(leftCurrentBlock, leftPosition)) {
			do {
				leftCurrentBlock = left.getBlockVolatile();
				leftPosition = left.getPositionVolatile();
			} while (!ABlockVector.validateBlock(leftCurrentBlock, leftPosition));
		}

		leftPos = ABlockVector.getBlockPosition(leftPosition);

		final long endPos = getMaxPos(rightPos, rightLength, 2); 

		final long endLoopPos = getMaxUnroll(rightPos, rightLength, 2, 16);
		int i = 0;
		for (; rightPos < endLoopPos; rightPos += 16, i+=4) {

			leftCurrentBlock.writeFloat(leftPos+i,leftCurrentBlock.readFloat(leftPos+i)-UNSAFE.getFloat(rightPos));
			leftCurrentBlock.writeFloat(leftPos+i+1,leftCurrentBlock.readFloat(leftPos+i+1)-UNSAFE.getFloat(rightPos + 4));
			leftCurrentBlock.writeFloat(leftPos+i+2,leftCurrentBlock.readFloat(leftPos+i+2)-UNSAFE.getFloat(rightPos + 8));
			leftCurrentBlock.writeFloat(leftPos+i+3,leftCurrentBlock.readFloat(leftPos+i+3)-UNSAFE.getFloat(rightPos + 12));
		}

		for (; rightPos < endPos; rightPos += 4, i++) {
			leftCurrentBlock.writeFloat(leftPos+i,leftCurrentBlock.readFloat(leftPos+i)-UNSAFE.getFloat(rightPos));

		}
		}
		finally {
			if(fence != null) releaseFence(fence);
		}
		
	}

	/**
	 * Subtracts only positive right values; left 5 with right 3 gives 2, while with right -3 it
	 * stays 5.
	 */
	@Override
	public void minusPositiveValues(IVector vLeft,
			IVector vRight) {
		Object fence=null;
		try {
			fence=acquireFence();
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> right=(IBlockVector<DirectFloatVectorBlock>)vRight;
		@SuppressWarnings("unchecked")
		final IBlockVector<BufferFloatVectorBlock> left=(IBlockVector<BufferFloatVectorBlock>)vLeft;
		final int rightLength = right.size();

		left.checkIndex(0, rightLength);

		DirectFloatVectorBlock rightCurrentBlock = right.getBlock();
		long rightPosition = right.getPosition();
		long rightPos;

		if (!ABlockVector.validateBlock(rightCurrentBlock, rightPosition)) {
			do {
				rightCurrentBlock = right.getBlockVolatile();
				rightPosition = right.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightCurrentBlock, rightPosition));
		}
		rightPos = getPos(rightCurrentBlock, rightPosition, 2);

		BufferFloatVectorBlock leftCurrentBlock = left.getBlock();
		long leftPosition = left.getPosition();
		int leftPos;
		if (!ABlockVector.validateBlock(leftCurrentBlock, leftPosition)) {
			do {
				leftCurrentBlock = left.getBlockVolatile();
				leftPosition = left.getPositionVolatile();
			} while (!ABlockVector.validateBlock(leftCurrentBlock, leftPosition));
		}

		leftPos = ABlockVector.getBlockPosition(leftPosition);

		final long endPos = getMaxPos(rightPos, rightLength, 2); 

		final long endLoopPos = getMaxUnroll(rightPos, rightLength, 2, 16);
		int i = 0;
		for (; rightPos < endLoopPos; rightPos += 16, i+=4) {

			leftCurrentBlock.writeFloat(leftPos+i,leftCurrentBlock.readFloat(leftPos+i)-Math.max(0.0f,UNSAFE.getFloat(rightPos)));
			leftCurrentBlock.writeFloat(leftPos+i+1,leftCurrentBlock.readFloat(leftPos+i+1)-Math.max(0.0f,UNSAFE.getFloat(rightPos + 4)));
			leftCurrentBlock.writeFloat(leftPos+i+2,leftCurrentBlock.readFloat(leftPos+i+2)-Math.max(0.0f,UNSAFE.getFloat(rightPos + 8)));
			leftCurrentBlock.writeFloat(leftPos+i+3,leftCurrentBlock.readFloat(leftPos+i+3)-Math.max(0.0f,UNSAFE.getFloat(rightPos + 12)));
		}

		for (; rightPos < endPos; rightPos += 4, i++) {
			leftCurrentBlock.writeFloat(leftPos+i,leftCurrentBlock.readFloat(leftPos+i)-Math.max(0.0f,UNSAFE.getFloat(rightPos)));

		}
		}
		finally {
			if(fence != null) releaseFence(fence);
		}
		
	}

	/**
	 * Subtracts only negative right values, which raises the left element by their magnitude: left
	 * 5 with right -3 gives 8, while with right 3 it stays 5.
	 */
	@Override
	public void minusNegativeValues(IVector vLeft,
			IVector vRight) {
		Object fence=null;
		try {
			fence=acquireFence();
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> right=(IBlockVector<DirectFloatVectorBlock>)vRight;
		@SuppressWarnings("unchecked")
		final IBlockVector<BufferFloatVectorBlock> left=(IBlockVector<BufferFloatVectorBlock>)vLeft;
		final int rightLength = right.size();

		left.checkIndex(0, rightLength);

		DirectFloatVectorBlock rightCurrentBlock = right.getBlock();
		long rightPosition = right.getPosition();
		long rightPos;

		if (!ABlockVector.validateBlock(rightCurrentBlock, rightPosition)) {
			do {
				rightCurrentBlock = right.getBlockVolatile();
				rightPosition = right.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightCurrentBlock, rightPosition));
		}
		rightPos = getPos(rightCurrentBlock, rightPosition, 2);

		BufferFloatVectorBlock leftCurrentBlock = left.getBlock();
		long leftPosition = left.getPosition();
		int leftPos;
		if (!ABlockVector.validateBlock(leftCurrentBlock, leftPosition)) {
			do {
				leftCurrentBlock = left.getBlockVolatile();
				leftPosition = left.getPositionVolatile();
			} while (!ABlockVector.validateBlock(leftCurrentBlock, leftPosition));
		}

		leftPos = ABlockVector.getBlockPosition(leftPosition);

		final long endPos = getMaxPos(rightPos, rightLength, 2); 

		final long endLoopPos = getMaxUnroll(rightPos, rightLength, 2, 16);
		int i = 0;
		for (; rightPos < endLoopPos; rightPos += 16, i+=4) {

			leftCurrentBlock.writeFloat(leftPos+i,leftCurrentBlock.readFloat(leftPos+i)-Math.min(0.0f,UNSAFE.getFloat(rightPos)));
			leftCurrentBlock.writeFloat(leftPos+i+1,leftCurrentBlock.readFloat(leftPos+i+1)-Math.min(0.0f,UNSAFE.getFloat(rightPos + 4)));
			leftCurrentBlock.writeFloat(leftPos+i+2,leftCurrentBlock.readFloat(leftPos+i+2)-Math.min(0.0f,UNSAFE.getFloat(rightPos + 8)));
			leftCurrentBlock.writeFloat(leftPos+i+3,leftCurrentBlock.readFloat(leftPos+i+3)-Math.min(0.0f,UNSAFE.getFloat(rightPos + 12)));
		}

		for (; rightPos < endPos; rightPos += 4, i++) {
			leftCurrentBlock.writeFloat(leftPos+i,leftCurrentBlock.readFloat(leftPos+i)-Math.min(0.0f,UNSAFE.getFloat(rightPos)));

		}
		}
		finally {
			if(fence != null) releaseFence(fence);
		}
		
	}

	/**
	 * Overwrites the first rightLength left elements with the right values; nothing is read from
	 * the left block, and left elements past the right size keep their values.
	 */
	@Override
	public void copyFrom(IVector vLeft, IVector vRight) {
		Object fence=null;
		try {
			fence=acquireFence();
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> right=(IBlockVector<DirectFloatVectorBlock>)vRight;
		@SuppressWarnings("unchecked")
		final IBlockVector<BufferFloatVectorBlock> left=(IBlockVector<BufferFloatVectorBlock>)vLeft;
		final int rightLength = right.size();

		left.checkIndex(0, rightLength);

		DirectFloatVectorBlock rightCurrentBlock = right.getBlock();
		long rightPosition = right.getPosition();
		long rightPos;

		if (!ABlockVector.validateBlock(rightCurrentBlock, rightPosition)) {
			do {
				rightCurrentBlock = right.getBlockVolatile();
				rightPosition = right.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightCurrentBlock, rightPosition));
		}
		rightPos = getPos(rightCurrentBlock, rightPosition, 2);

		BufferFloatVectorBlock leftCurrentBlock = left.getBlock();
		long leftPosition = left.getPosition();
		int leftPos;
		if (!ABlockVector.validateBlock(leftCurrentBlock, leftPosition)) {
			do {
				leftCurrentBlock = left.getBlockVolatile();
				leftPosition = left.getPositionVolatile();
			} while (!ABlockVector.validateBlock(leftCurrentBlock, leftPosition));
		}

		leftPos = ABlockVector.getBlockPosition(leftPosition);

		final long endPos = getMaxPos(rightPos, rightLength, 2); 

		final long endLoopPos = getMaxUnroll(rightPos, rightLength, 2, 16);
		int i = 0;
		for (; rightPos < endLoopPos; rightPos += 16, i+=4) {
			leftCurrentBlock.writeFloat(leftPos+i,UNSAFE.getFloat(rightPos));
			leftCurrentBlock.writeFloat(leftPos+i+1,UNSAFE.getFloat(rightPos + 4));
			leftCurrentBlock.writeFloat(leftPos+i+2,UNSAFE.getFloat(rightPos + 8));
			leftCurrentBlock.writeFloat(leftPos+i+3,UNSAFE.getFloat(rightPos + 12));

		}

		for (; rightPos < endPos; rightPos += 4, i++) {
			leftCurrentBlock.writeFloat(leftPos+i,UNSAFE.getFloat(rightPos));

		}

		}
		finally {
			if(fence != null) releaseFence(fence);
		}
		
	}


	/**
	 * Returns true only when both sizes match and every float pair has the same bit pattern; each
	 * early return still passes through the finally block, so the fence is released on every path.
	 */
	@Override
	public boolean equals(IVector vLeft, IVector vRight) {
		Object fence=null;
		try {
			fence=acquireFence();
		// Checked before the casts, so vectors of different sizes return false without their
		// blocks being read or validated.
		if (vRight.size() != vLeft.size())
			return false;

		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> right=(IBlockVector<DirectFloatVectorBlock>)vRight;
		@SuppressWarnings("unchecked")
		final IBlockVector<BufferFloatVectorBlock> left=(IBlockVector<BufferFloatVectorBlock>)vLeft;
		final int rightLength = right.size();

		left.checkIndex(0, rightLength);
		
		DirectFloatVectorBlock rightCurrentBlock = right.getBlock();
		long rightPosition = right.getPosition();
		long rightPos;

		if (!ABlockVector.validateBlock(rightCurrentBlock, rightPosition)) {
			do {
				rightCurrentBlock = right.getBlockVolatile();
				rightPosition = right.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightCurrentBlock, rightPosition));
		}
		rightPos = getPos(rightCurrentBlock, rightPosition, 2);

		BufferFloatVectorBlock leftCurrentBlock = left.getBlock();
		long leftPosition = left.getPosition();
		int leftPos;
		if (!ABlockVector.validateBlock(leftCurrentBlock, leftPosition)) {
			do {
				leftCurrentBlock = left.getBlockVolatile();
				leftPosition = left.getPositionVolatile();
			} while (!ABlockVector.validateBlock(leftCurrentBlock, leftPosition));
		}

		leftPos = ABlockVector.getBlockPosition(leftPosition);

		// Computes the end address directly as 4 bytes per float, e.g. 10 floats span 40 bytes;
		// there is no unrolled pass, so the first mismatch can stop the scan at any element.
		final long endLoopPos = rightPos + (rightLength << 2);
		for (int i = 0; rightPos < endLoopPos; rightPos += 4, i++) {
			// bitwise comparison, so NaN equals NaN and 0.0f differs from -0.0f
			if (Float.floatToIntBits(UNSAFE.getFloat(rightPos))
					!=
					Float.floatToIntBits(leftCurrentBlock.readFloat(leftPos + i))) {
				return false;
			}
		}
		return true;
		}
		finally {
			if(fence != null) releaseFence(fence);
		}
		
	}


	/**
	 * Only applyAsFloat does work in this binding; this method and the long and double variants
	 * always throw UnsupportedOperationException without touching either vector.
	 */
	@Override
	public void applyAsInt(IVector vLeft, IVector vRight, IntBinaryOperator binOp) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+this.getClass().getName());
	}


	/**
	 * Always throws, like applyAsInt.
	 */
	@Override
	public void applyAsLong(IVector vLeft, IVector vRight, LongBinaryOperator binOp) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+this.getClass().getName());
	}


	/**
	 * Always throws, like applyAsInt.
	 */
	@Override
	public void applyAsDouble(IVector vLeft, IVector vRight, DoubleBinaryOperator binOp) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+this.getClass().getName());
	}
	
	/**
	 * Replaces each left element with binOp applied to it and the matching right element; unlike
	 * the other operations it does not spin on a block that fails validation but hands the whole
	 * call to slowApplyAsFloat.
	 */
	@Override
	public void applyAsFloat(IVector vLeft, IVector vRight, FloatBinaryOperator binOp) {
		Object fence=null;
		try {
			fence=acquireFence();
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> right=(IBlockVector<DirectFloatVectorBlock>)vRight;
		@SuppressWarnings("unchecked")
		final IBlockVector<BufferFloatVectorBlock> left=(IBlockVector<BufferFloatVectorBlock>)vLeft;
		final int rightLength = right.size();

		left.checkIndex(0, rightLength);

		DirectFloatVectorBlock rightCurrentBlock = right.getBlock();
		long rightPosition = right.getPosition();
		long rightPos;

		// On a failed first read the call restarts in slowApplyAsFloat, which takes its own fence
		// and re-reads size and blocks; the return then leaves through finally, releasing this
		// outer fence after the inner one.
		if (!ABlockVector.validateBlock(rightCurrentBlock, rightPosition)) {
			slowApplyAsFloat(vLeft, vRight, binOp);
			return;
		}
		rightPos = getPos(rightCurrentBlock, rightPosition, 2);

		BufferFloatVectorBlock leftCurrentBlock = left.getBlock();
		long leftPosition = left.getPosition();
		int leftPos;
		// Also restarts from scratch, so the right address already computed above is discarded and
		// computed again in the slow path.
		if (!ABlockVector.validateBlock(leftCurrentBlock, leftPosition)) {
			slowApplyAsFloat(vLeft, vRight, binOp);
			return;
		}

		leftPos = ABlockVector.getBlockPosition(leftPosition);

		final long endPos = getMaxPos(rightPos, rightLength, 2);

		final long endLoopPos = getMaxUnroll(rightPos, rightLength, 2, 16);
		int i = 0;
		for (; rightPos < endLoopPos; rightPos += 16, i += 4) {
			// Each call reads the left element at leftPos plus the given index and the right float
			// at the matching address, so the four calls cover indices i to i+3 and bytes rightPos
			// to rightPos+12.
			applyOperation(i, binOp, rightPos, leftCurrentBlock, leftPos);
			applyOperation(i+1, binOp, rightPos+4, leftCurrentBlock, leftPos);
			applyOperation(i+2, binOp, rightPos+8, leftCurrentBlock, leftPos);
			applyOperation(i+3, binOp, rightPos+12, leftCurrentBlock, leftPos);
		}

		// Skips the helper call when the unrolled loop already reached endPos; doRemains would run
		// zero passes in that case anyway.
		if ( endPos != endLoopPos ) {
			doRemains(i,binOp,rightPos,leftCurrentBlock,leftPos,endPos);
		}
		}
		finally {
			if(fence != null) releaseFence(fence);
		}
		
	}


	/**
	 * Fallback of applyAsFloat that waits until both blocks can be validated.
	 */
	protected void slowApplyAsFloat(IVector vLeft, IVector vRight, FloatBinaryOperator binOp) {
		Object fence=null;
		try {
			fence=acquireFence();
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> right=(IBlockVector<DirectFloatVectorBlock>)vRight;
		@SuppressWarnings("unchecked")
		final IBlockVector<BufferFloatVectorBlock> left=(IBlockVector<BufferFloatVectorBlock>)vLeft;
		final int rightLength = right.size();

		left.checkIndex(0, rightLength);

		DirectFloatVectorBlock rightCurrentBlock = right.getBlock();
		long rightPosition = right.getPosition();
		long rightPos;

		// Here a failed validation spins on volatile reads, as in plus, instead of falling back
		// again, so this path does not recurse.
		if (!ABlockVector.validateBlock(rightCurrentBlock, rightPosition)) {
			do {
				rightCurrentBlock = right.getBlockVolatile();
				rightPosition = right.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightCurrentBlock, rightPosition));
		}
		rightPos = getPos(rightCurrentBlock, rightPosition, 2);

		BufferFloatVectorBlock leftCurrentBlock = left.getBlock();
		long leftPosition = left.getPosition();
		int leftPos;
		if (!ABlockVector.validateBlock(leftCurrentBlock, leftPosition)) {
			do {
				leftCurrentBlock = left.getBlockVolatile();
				leftPosition = left.getPositionVolatile();
			} while (!ABlockVector.validateBlock(leftCurrentBlock, leftPosition));
		}

		leftPos = ABlockVector.getBlockPosition(leftPosition);

		final long endPos = getMaxPos(rightPos, rightLength, 2);

		final long endLoopPos = getMaxUnroll(rightPos, rightLength, 2, 16);
		int i = 0;
		// Same walk as applyAsFloat once both blocks are valid.
		for (; rightPos < endLoopPos; rightPos += 16, i += 4) {
			applyOperation(i, binOp, rightPos, leftCurrentBlock, leftPos);
			applyOperation(i+1, binOp, rightPos+4, leftCurrentBlock, leftPos);
			applyOperation(i+2, binOp, rightPos+8, leftCurrentBlock, leftPos);
			applyOperation(i+3, binOp, rightPos+12, leftCurrentBlock, leftPos);
		}

		if ( endPos != endLoopPos ) {
			doRemains(i,binOp,rightPos,leftCurrentBlock,leftPos,endPos);
		}
		}
		finally {
			if(fence != null) releaseFence(fence);
		}
		
	}


	/**
	 * Reads the left element at leftPos + i, passes it as binOp's first argument with the right
	 * float at byte address rightPos as the second, and writes the result back to the same left
	 * index; e.g. with binOp (a, b) -> a * b, left 3 and right 2 become 6.
	 */
	public static void applyOperation(int i, FloatBinaryOperator binOp, long rightPos,
			BufferFloatVectorBlock vb, int leftPos) {
		vb.writeFloat(leftPos + i, binOp.applyAsFloat(vb.readFloat(leftPos+i), UNSAFE.getFloat(rightPos)));
	}

	/**
	 * Continues the walk from the caller's i and rightPos, stepping 4 bytes and one index per
	 * float until rightPos reaches endPos; both are copies, so the caller's own counters do not
	 * move.
	 */
	public static void doRemains(int i, FloatBinaryOperator binOp, long rightPos,
			BufferFloatVectorBlock vb, int leftPos, final long endPos) {
		while(rightPos < endPos) {
			applyOperation(i, binOp, rightPos, vb, leftPos);
			rightPos += 4;
			i++;
		}
	}
}
