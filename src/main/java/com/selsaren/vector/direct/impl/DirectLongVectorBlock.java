/*
 * Keeps long values in native memory from the inherited address, with element i at address + 8 *
 * i, read and written through UNSAFE. Reads and read-modify-write operations call
 * ActiveCollector.needsFencing(true) before touching memory, but plain writes and fills do not.
 * Range operations move a pointer from the start offset to start + 8 * lgth. Top-k and bottom-k
 * selection fill fixed-capacity heaps. Quantiles reuse those heaps by turning a rank into a k and
 * reading the heap root.
 */
package com.selsaren.vector.direct.impl;

import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.heap.impl.MaxHeapLong;
import com.selsaren.heap.impl.MaxHeapLongWithIndices;
import com.selsaren.heap.impl.MinHeapLong;
import com.selsaren.heap.impl.MinHeapLongWithIndices;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.Types;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.binding.impl.VectorBindings;

/**
 *
 * A vector block storing {@code long} values in direct (off-heap) memory, 8 bytes per value.
 *
 */
public class DirectLongVectorBlock extends ADirectVectorBlock {

	/**
	 * Constructor.
	 *
	 * @param allocationSettings The allocation settings
	 * @param allocator The allocator
	 */
	public DirectLongVectorBlock(IAllocationSettings allocationSettings, INativeMemoryAllocator allocator) {
		super(allocationSettings, allocator);
	}

	@Override
	public int getComponentType() {
		return Types.TYPE_LONG;
	}

	/**
	 * Copies dest.length consecutive longs starting at position, widening each to double.
	 * Magnitudes above 2^53 may be rounded by that conversion.
	 */
	@Override
	public void transfer(final int position, final double[] dest) {
		ActiveCollector.needsFencing(true);
		final int lgth = dest.length;
		// The shift turns an element index into a byte offset, so position 5 starts 40 bytes past
		// the base address.
		long ptr = this.address + (position << 3);
		for (int i = 0; i < lgth; i++) {
			dest[i] = UNSAFE.getLong(ptr);
			ptr += Long.BYTES;
		}
	}

	/**
	 * Same walk as the double overload, but each long is widened to float, which keeps only 24
	 * significant bits.
	 */
	@Override
	public void transfer(final int position, final float[] dest) {
		ActiveCollector.needsFencing(true);
		final int lgth = dest.length;
		long ptr = this.address + (position << 3);
		for (int i = 0; i < lgth; i++) {
			dest[i] = UNSAFE.getLong(ptr);
			ptr += Long.BYTES;
		}
	}


	@Override
	public void transfer(final int position, final long[] dest) {
		ActiveCollector.needsFencing(true);
		final int lgth = dest.length;
		long ptr = this.address + (position << 3);
		for (int i = 0; i < lgth; i++) {
			dest[i] = UNSAFE.getLong(ptr);
			ptr += Long.BYTES;
		}
	}

	/**
	 * The single-element read shared by readFloat, readDouble, copyInto and addLong, so each of
	 * these gets the fencing call through it.
	 */
	@Override
	public long readLong(final int position) {
		ActiveCollector.needsFencing(true);
		return UNSAFE.getLong(this.address + (position << 3));
	}

	@Override
	public float readFloat(final int position) {
		return this.readLong(position);
	}

	@Override
	public double readDouble(final int position) {
		return this.readLong(position);
	}

	@Override
	public void copyInto(final int position, final IWritableCell cell) {
		cell.writeLong(readLong(position));
	}

	// Unprotected
	@Override
	public void write(final int position, final long[] src) {
		final int lgth = src.length;
		long ptr = this.address + (position << 3);
		for (int i = 0; i < lgth; i++) {
			UNSAFE.putLong(ptr, src[i]);
			ptr += Long.BYTES;
		}
	}

	/**
	 * Each int is sign-extended to long before it is stored, so -1 becomes the long -1 and not
	 * 0xFFFFFFFF.
	 */
	@Override
	public void write(final int position, final int[] src) {
		final int lgth = src.length;
		long ptr = this.address + (position << 3);
		for (int i = 0; i < lgth; i++) {
			UNSAFE.putLong(ptr, src[i]);
			ptr += Long.BYTES;
		}
	}

	@Override
	public void writeLong(final int position, final long v) {
		UNSAFE.putLong(this.address + (position << 3), v);
	}

	@Override
	public void writeInt(final int position, final int value) {
		writeLong(position, value);
	}

	// Unprotected
	@Override
	public void writeFromCell(final int position, final IReadableCell cell) {
		writeLong(position, cell.readLong());
	}

	/**
	 * Reads, then writes back the sum; the sum wraps on long overflow.
	 */
	@Override
	public void addLong(final int position, final long addedValue) {
		ActiveCollector.needsFencing(true);
		writeLong(position, readLong(position) + addedValue);
	}

	/**
	 * Widens the int and delegates, so needsFencing(true) is called twice: once here and once in
	 * addLong.
	 */
	@Override
	public void addInt(final int position, final int addedValue) {
		ActiveCollector.needsFencing(true);
		addLong(position, addedValue);
	}

	/**
	 * Writes v into lgth consecutive slots. A lgth of 0 makes end equal ptr, so nothing is
	 * written.
	 */
	@Override
	public void fillLong(final int position, final int lgth, final long v) {
		long ptr = this.address + (position << 3);
		final long end = ptr + (lgth << 3);
		while (ptr < end) {
			UNSAFE.putLong(ptr, v);
			ptr += Long.BYTES;
		}
	}

	@Override
	public void fillInt(final int position, final int lgth, final int v) {
		long ptr = this.address + (position << 3);
		final long end = ptr + (lgth << 3);
		while (ptr < end) {
			UNSAFE.putLong(ptr, v);
			ptr += Long.BYTES;
		}
	}

	@Override
	public void scale(final int position, final int lgth, final long v) {
		ActiveCollector.needsFencing(true);
		long ptr = this.address + (position << 3);
		final long end = ptr + (lgth << 3);
		while (ptr < end) {
			UNSAFE.putLong(ptr, v * UNSAFE.getLong(ptr));
			ptr += Long.BYTES;
		}
	}

	/**
	 * The int factor is promoted to long before multiplying, so products are computed and wrapped
	 * in 64 bits.
	 */
	@Override
	public void scale(final int position, final int lgth, final int v) {
		ActiveCollector.needsFencing(true);
		long ptr = this.address + (position << 3);
		final long end = ptr + (lgth << 3);
		while (ptr < end) {
			UNSAFE.putLong(ptr, v * UNSAFE.getLong(ptr));
			ptr += Long.BYTES;
		}
	}

	/**
	 * Long division truncates toward zero (-7 / 2 gives -3). A zero v throws ArithmeticException
	 * on the first element, and does nothing when lgth is 0.
	 */
	@Override
	public void divide(final int position, final int lgth, final long v) {
		ActiveCollector.needsFencing(true);
		long ptr = this.address + (position << 3);
		final long end = ptr + (lgth << 3);
		while (ptr < end) {
			UNSAFE.putLong(ptr, UNSAFE.getLong(ptr) / v);
			ptr += Long.BYTES;
		}
	}

	@Override
	public void divide(final int position, final int lgth, final int v) {
		ActiveCollector.needsFencing(true);
		long ptr = this.address + (position << 3);
		final long end = ptr + (lgth << 3);
		while (ptr < end) {
			UNSAFE.putLong(ptr, UNSAFE.getLong(ptr) / v);
			ptr += Long.BYTES;
		}
	}

	/**
	 * Adds v to every element in the range in place; sums wrap on overflow.
	 */
	@Override
	public void translate(final int position, final int lgth, final long v) {
		ActiveCollector.needsFencing(true);
		long ptr = this.address + (position << 3);
		final long end = ptr + (lgth << 3);
		while (ptr < end) {
			UNSAFE.putLong(ptr, v + UNSAFE.getLong(ptr));
			ptr += Long.BYTES;
		}
	}

	@Override
	public void translate(final int position, final int lgth, final int v) {
		ActiveCollector.needsFencing(true);
		long ptr = this.address + (position << 3);
		final long end = ptr + (lgth << 3);
		while (ptr < end) {
			UNSAFE.putLong(ptr, v + UNSAFE.getLong(ptr));
			ptr += Long.BYTES;
		}
	}


	/**
	 * Combines elements as result = 31 * result + (int) (bits ^ (bits >>> 32)) from a seed of 1,
	 * the scheme java.util.Arrays.hashCode(long[]) uses over the same values. An empty range
	 * returns 1.
	 */
	@Override
	public int hashCode(final int position, final int lgth) {
		ActiveCollector.needsFencing(true);
		int result = 1;
		long ptr = this.address + (position << 3);
		final long end =  ptr + (lgth << 3);
		while (ptr < end) {
			final long bits = UNSAFE.getLong(ptr);
			result = 31 * result + (int) (bits ^ (bits >>> 32));
			ptr += Long.BYTES;
		}
		return result;
	}

	@Override
	public IPrimitiveIterator topK(int position, int lgth, int k) {
		return topKMinHeapLong(position, lgth, k);
	}

	/**
	 * Keeps the k largest values in a min-heap of capacity k, so the root is the smallest survivor
	 * and the cut-off a new value must beat. For values 5, 1, 9, 3 with k = 2: 5 and 1 are added
	 * while the heap is not full. 9 beats root 1, so 1 is polled and 9 added. 3 does not beat root
	 * 5, giving {5, 9} with root 5.
	 */
	protected MinHeapLong topKMinHeapLong(final int position, final int lgth, final int k) {
		ActiveCollector.needsFencing(true);
		final MinHeapLong h = new MinHeapLong(k);
		long ptr = this.address + (position << 3);
		final long end =  ptr + (lgth << 3);
		while (ptr < end) {
			final int s = h.size();
			final long item = UNSAFE.getLong(ptr);
			// A value equal to the root is not strictly greater, so ties with the current cut-off
			// are skipped and the earlier value is kept.
			if (s < k || item > h.peek()) {
				if (s == k) {
					h.poll();
				}
				h.add(item);
			}
			ptr += Long.BYTES;
		}
		return h;
	}

	/**
	 * Same selection as topKMinHeapLong, but each value is stored with its index i counted from
	 * position, not from the block start.
	 */
	protected MinHeapLongWithIndices topKMinHeapWithIndicesLong(
			final int position,
			final int lgth,
			final int k) {
		ActiveCollector.needsFencing(true);
		final MinHeapLongWithIndices h = new MinHeapLongWithIndices(k);
		long ptr = this.address + (position << 3);
		final long end =  ptr + (lgth << 3);
		for (int i = 0; ptr < end; i++) {
			final int s = h.size();
			final long item = UNSAFE.getLong(ptr);
			if (s < k || item > h.peek()) {
				if (s == k) {
					h.poll();
				}
				h.add(item, i);
			}
			ptr += Long.BYTES;
		}
		return h;
	}

	@Override
	public IPrimitiveIterator bottomK(int position, int lgth, int k) {
		return bottomKMaxHeapLong(position, lgth, k);
	}

	/**
	 * Mirror of the top-k walk: a max-heap keeps the k smallest values, and a value enters only if
	 * it is strictly below the current largest survivor.
	 */
	protected MaxHeapLong bottomKMaxHeapLong(final int position, final int lgth, final int k) {
		ActiveCollector.needsFencing(true);
		final MaxHeapLong h = new MaxHeapLong(k);
		long ptr = this.address + (position << 3);
		final long end =  ptr + (lgth << 3);
		while (ptr < end) {
			final int s = h.size();
			final long item = UNSAFE.getLong(ptr);
			if (s < k || item < h.peek()) {
				if (s == k) {
					h.poll();
				}
				h.add(item);
			}
			ptr += Long.BYTES;
		}
		return h;
	}

	protected MaxHeapLongWithIndices bottomKMaxHeapWithIndicesLong(
			final int position,
			final int lgth,
			final int k) {
		ActiveCollector.needsFencing(true);
		final MaxHeapLongWithIndices h = new MaxHeapLongWithIndices(k);
		long ptr = this.address + (position << 3);
		final long end =  ptr + (lgth << 3);
		for (int i = 0; ptr < end; i++) {
			final int s = h.size();
			final long item = UNSAFE.getLong(ptr);
			if (s < k || item < h.peek()) {
				if (s == k) {
					h.poll();
				}
				h.add(item, i);
			}
			ptr += Long.BYTES;
		}
		return h;
	}

	/**
	 * Sorts the heap before extracting indices, so the returned order follows the heap's sort and
	 * not the order the values were scanned in.
	 */
	@Override
	public int[] topKIndices(final int position, final int lgth, final int k) {
		final MinHeapLongWithIndices h = topKMinHeapWithIndicesLong(position, lgth, k);
		h.sort();
		return h.getArrayIndices();
	}

	@Override
	public int[] bottomKIndices(final int position, final int lgth, final int k) {
		final MaxHeapLongWithIndices h = bottomKMaxHeapWithIndicesLong(position, lgth, k);
		h.sort();
		return h.getArrayIndices();
	}

	/**
	 * Accepts r in (0, 1]. For r >= 0.5 it sets k = lgth - rank + 1, so the k-th largest is the
	 * rank-th smallest. For lgth 10 and rank 9, k is 2, and the min-heap root is the second
	 * largest, which is the ninth smallest. Below 0.5 the max-heap of the rank smallest values is
	 * used, and its root is the rank-th smallest.
	 */
	@Override
	public long quantileLong(final int position, final int lgth, final double r) {
		if (r <= 0 || r > 1) {
			throw new UnsupportedOperationException(
					"Order of the quantile should be greater than zero and less than 1.");
		}

		final int k;
		if (r >= 0.5) {
			k = lgth - nearestRank(lgth, r) + 1;
			return topKMinHeapLong(position, lgth, k).peek();
		}
		k = nearestRank(lgth, r);
		return bottomKMaxHeapLong(position, lgth, k).peek();
	}

	/**
	 * Uses the same rank-to-k choice as quantileLong, but returns the root's index relative to
	 * position instead of its value.
	 */
	@Override
	public int quantileIndex(final int position, final int lgth, final double r) {
		if (r <= 0 || r > 1) {
			throw new UnsupportedOperationException(
					"Order of the quantile should be greater than zero and less than 1.");
		}

		final int k;
		if (r >= 0.5) {
			k = lgth - nearestRank(lgth, r) + 1;
			return topKMinHeapWithIndicesLong(position, lgth, k).peekIndex();
		}
		k = nearestRank(lgth, r);
		return bottomKMaxHeapWithIndicesLong(position, lgth, k).peekIndex();
	}

	/**
	 * size is in bytes, so 4096 bytes hold 512 longs.
	 */
	@Override
	public int capacity() {
		return size >> 3;
	}

	/** The ID of the Binding for this class. */
	private static final int BINDING_ID = VectorBindings.addVectorClass(DirectLongVectorBlock.class);

	@Override
	public int getBlockBindingId() {
		return BINDING_ID;
	}
}
