package com.selsaren.vector.binding.impl;

import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.util.impl.UnsafeUtil;
import com.selsaren.vector.IVectorBinding;
import com.selsaren.vector.direct.impl.ADirectVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import sun.misc.Unsafe;

/**
 * Base of the bindings generated for two kinds of vector blocks. A binding reads the blocks of
 * its vectors behind a fence, so that no block it reads is freed meanwhile.
 */
public abstract class AVectorBinding implements IVectorBinding {

	/** Access to the native memory of the direct blocks. */
	protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

	/** log2 of the number of bytes of a double. */
	protected static final int DOUBLE_BYTES_NUM_POW = 3;

	/**
	 * Returns the address of the first value of a vector in its direct block.
	 *
	 * @param block the direct block of the vector
	 * @param position the position of the vector, as its vector holds it
	 * @param shift log2 of the number of bytes of a value
	 * @return the address
	 */
	protected static long getPos(final Object block, final long position, final int shift) {
		// The block position counts values; shifting by shift turns it into bytes. The cast to
		// long comes before the shift so a large offset cannot overflow int. Example: block
		// position 10 with shift 3 gives address + 80.
		return ((ADirectVectorBlock) block).getAddress() + ((long) ABlockVector.getBlockPosition(position) << shift);
	}

	/**
	 * Returns the address just past the last of length values from the given address.
	 *
	 * @param pos the address of the first value
	 * @param length the number of values
	 * @param shift log2 of the number of bytes of a value
	 * @return the end address
	 */
	protected static long getMaxPos(final long pos, final int length, final int shift) {
		// The cast to long comes before the shift, so length << shift cannot overflow int.
		return pos + ((long) length << shift);
	}

	/**
	 * Returns the address up to which length values from the given address can be processed by
	 * whole steps of the given number of bytes.
	 *
	 * @param pos the address of the first value
	 * @param length the number of values
	 * @param shift log2 of the number of bytes of a value
	 * @param unroll the number of bytes processed per step
	 * @return the end address of the last whole step
	 */
	protected static long getMaxUnroll(final long pos, final int length, final int shift, final int unroll) {
		final long bytes = (long) length << shift;
		// Example: 10 doubles with shift 3 make 80 bytes; with unroll 32 the result is pos + 64,
		// and the last 16 bytes are left for processing value by value.
		return pos + bytes - bytes % unroll;
	}

	/**
	 * Opens a fence before reading the blocks of vectors.
	 *
	 * @return the fence, to release with {@link #releaseFence(Object)}
	 */
	protected static Object acquireFence() {
		return ActiveCollector.acquireFastFence();
	}

	/**
	 * Releases a fence opened by {@link #acquireFence()}.
	 *
	 * @param fence the fence; nothing is done for null
	 */
	protected static void releaseFence(final Object fence) {
		// A null fence does nothing, so a release can run even when no fence was opened.
		if (fence != null) {
			ActiveCollector.releaseFastFence(fence);
		}
	}

}
