/*
 * Adds, subtracts, copies, compares or combines float elements from a source vector whose block is
 * a BufferFloatVectorBlock into a destination vector whose block is an ArrayFloatVector, element
 * by element over the source's length. Every data method follows one sequence. It acquires a
 * fence, casts both vectors, checks the destination against the source length, and reads each
 * vector's block and position, falling back to volatile reads until validateBlock accepts them. It
 * then converts the positions to int base offsets, loops, and releases the fence in a finally
 * block. Source element i at source base + i is always paired with destination base + i.
 * applyAsFloat differs by trying once without retrying and handing over to slowApplyAsFloat, which
 * does retry.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Vector binding from a source backed by a {@link BufferFloatVectorBlock} to a destination backed by an
 * {@link ArrayFloatVector}.
 *
 * Calls to {@link #plus(IVector, IVector)} or {@link #minus(IVector, IVector)} will result in calls to
 * {@link ArrayFloatVector#addFloat(int, float)} on the destination. The int, long and double applications
 * throw an {@link UnsupportedOperationException}.
 *
 */
public class BufferFloatToArrayBlockFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each source element to the destination element at the same offset; destination elements
	 * past the source length are left as they are. With source [1, 2] and destination [5, 5, 5]
	 * the result is [6, 7, 5].
	 */
	@Override
	public void plus(IVector destination, IVector source) {
		// The fence may come back null, so its release is guarded; being in finally, the release
		// also runs when a cast, checkIndex or the loop throws.
		Object fence = acquireFence();
		try {
			// These generic casts are unchecked: a vector holding another block type passes here
			// and fails with ClassCastException only when getBlock's result is assigned to the
			// typed local.
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) destination;
			int rghtLen = rght.size();
			// The source length bounds the loop below, so the destination is passed to checkIndex
			// with that range before any element is read or written.
			lft.checkIndex(0, rghtLen);
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The plain reads are tried first. Only if validateBlock rejects that block and
			// position pair are both re-read through the volatile getters, and the loop repeats
			// with no limit until a pair passes, so this call can wait here indefinitely.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// The destination pair is settled the same way, independently of the source and after
			// it.
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// Positions are converted to int base offsets within each block; element i sits at
			// base + i, so a source base of 3 and i = 2 reads offset 5.
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addFloat(lftBlockAddr + i, rghtBlock.readFloat(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}


	/**
	 * Adds only the positive part of each source value. Math.max(0f, x) turns -2.5 into 0, leaving
	 * that destination element unchanged, while 1.5 is added in full; NaN passes through Math.max
	 * and so makes the destination element NaN.
	 */
	@Override
	public void plusPositiveValues(IVector destination, IVector source) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) destination;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addFloat(lftBlockAddr + i, Math.max(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}


	/**
	 * Adds only the negative part: Math.min(0f, x) maps 3 to 0 and -2 to -2, so a destination of 5
	 * becomes 3 in the second case. Math.min(0f, -0f) yields -0f, and adding -0f leaves any value
	 * unchanged.
	 */
	@Override
	public void plusNegativeValues(IVector destination, IVector source) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) destination;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addFloat(lftBlockAddr + i, Math.min(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	/**
	 * Subtracts each source element by adding its negation, so a destination of 4 and a source of
	 * 1.5 give 2.5.
	 */
	@Override
	public void minus(IVector destination, IVector source) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) destination;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addFloat(lftBlockAddr + i, -rghtBlock.readFloat(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null)
				releaseFence(fence);
		}

	}

	/**
	 * Subtracts only positive source values: x = 3 adds -3, while x = -2 clamps to 0 and adds -0f,
	 * which leaves the destination as it was.
	 */
	@Override
	public void minusPositiveValues(IVector destination, IVector source) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) destination;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addFloat(lftBlockAddr + i, -Math.max(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	/**
	 * Subtracts only negative source values, which raises the destination: x = -2 gives -min(0,
	 * -2) = 2, so 5 becomes 7. A positive x contributes -0f and changes nothing.
	 */
	@Override
	public void minusNegativeValues(IVector destination, IVector source) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) destination;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addFloat(lftBlockAddr + i, -Math.min(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	/**
	 * Overwrites rather than accumulates: writeFloat replaces each destination element in the
	 * source range, and destination elements beyond the source length keep their old values.
	 */
	@Override
	public void copyFrom(IVector destination, IVector source) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) destination;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.writeFloat(lftBlockAddr + i, rghtBlock.readFloat(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	/**
	 * Compares element by element using float bit patterns rather than ==.
	 */
	@Override
	public boolean equals(IVector destination, IVector source) {
		Object fence = acquireFence();
		try {
			// Sizes are compared before the casts, so vectors of unequal size return false even if
			// their block types do not fit this binding; the finally block still releases the
			// fence on this early return.
			if (source.size() != destination.size()) {
				return false;
			}
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) destination;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// floatToIntBits maps every NaN to one canonical pattern, so NaN matches NaN here,
				// whereas 0.0f and -0.0f differ. The first mismatch returns false at once without
				// reading the remaining elements.
				if (Float.floatToIntBits(rghtBlock.readFloat(rghtBlockAddr + i)) != Float.floatToIntBits(lftBlock.readFloat(lftBlockAddr + i))) {
					return false;
				}
			}
			return true;
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	/**
	 * Throws on every call without acquiring a fence or touching either vector; applyAsLong and
	 * applyAsDouble below behave the same way.
	 */
	@Override
	public void applyAsInt(IVector destination, IVector source, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector destination, IVector source, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector destination, IVector source, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Tries once with the plain getters and, instead of spinning, hands the whole call to
	 * slowApplyAsFloat when either block and position pair fails validation.
	 */
	@Override
	public void applyAsFloat(IVector destination, IVector source, FloatBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) destination;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// No element has been written yet, so restarting in the slow path applies the
				// operator to each element exactly once. The slow path acquires its own fence
				// while this one is still held; this one is released by the finally block after
				// the return.
				this.slowApplyAsFloat(destination, source, operator);
				return;
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// Same fallback for the destination pair; the source pair read above is discarded and
			// read again by the slow path.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				this.slowApplyAsFloat(destination, source, operator);
				return;
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			// Loop bound is the source length fixed before the block reads; each step reads the
			// destination's current value before overwriting it.
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	/**
	 * Repeats the full sequence from the start, with the volatile retry loops that applyAsFloat
	 * skips, so no element is touched until validateBlock has accepted both pairs. It is
	 * protected, so a subclass can override this fallback.
	 */
	protected void slowApplyAsFloat(IVector destination, IVector source, FloatBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) destination;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	/**
	 * Computes operator(destination, source) for one offset and writes the result back into the
	 * destination, so the destination value is the operator's first argument. With multiplication,
	 * a destination of 2 and a source of 3 give 6. Both apply paths call it once per offset.
	 */
	public static void applyOperation(int i, FloatBinaryOperator operator, BufferFloatVectorBlock rghtBlock, int rghtBlockAddr, ArrayFloatVector lftBlock, int lftBlockAddr) {
		lftBlock.writeFloat(lftBlockAddr + i, operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i), rghtBlock.readFloat(rghtBlockAddr + i)));
	}

}
