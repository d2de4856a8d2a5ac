/*
 * Keeps long values in a LongBuffer and serves them through the block API. Reads and bulk
 * transfers widen longs to float or double, and writes widen ints and numbers to long. Range
 * operations scale, divide, translate, fill or hash a slice given by an absolute start position
 * and a length. Top-k and bottom-k scan the slice once with a heap bounded to k, and quantile
 * queries reuse those heaps so that the heap root is the wanted rank. Every method that reads the
 * buffer first calls ActiveCollector.needsFencing(true); pure writes and fills do not.
 */
package com.selsaren.vector.buffer.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.heap.impl.MaxHeapLong;
import com.selsaren.heap.impl.MaxHeapLongWithIndices;
import com.selsaren.heap.impl.MinHeapLong;
import com.selsaren.heap.impl.MinHeapLongWithIndices;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.Types;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.binding.impl.VectorBindings;

import java.nio.LongBuffer;

public class BufferLongVectorBlock extends ABufferVectorBlock<LongBuffer> {

	public BufferLongVectorBlock(IAllocationSettings allocationSettings, LongBuffer buffer) {
		super(allocationSettings, buffer);
	}

	public LongBuffer getBuffer() {
		return buffer;
	}

	@Override
	public int getComponentType() {
		return Types.TYPE_LONG;
	}

	@Override
	public void transfer(int position, long[] dest) {
		// Copies dest.length consecutive values starting at position, so the array length sets the
		// count; absolute get leaves the buffer's own position unchanged.
		ActiveCollector.needsFencing(true);
		int i = 0, lgth = dest.length;
		LongBuffer buffer = this.buffer;
		for (int p = position; i < lgth; i++, p++)
			dest[i] = buffer.get(p);
	}

	@Override
	public void transfer(int position, float[] dest) {
		ActiveCollector.needsFencing(true);
		int i = 0, lgth = dest.length;
		LongBuffer buffer = this.buffer;
		// The cast rounds longs beyond 2^24 in magnitude, for example 16777217 becomes
		// 16777216.0f.
		for (int p = position; i < lgth; i++, p++)
			dest[i] = (float) buffer.get(p);
	}

	@Override
	public void transfer(int position, double[] dest) {
		ActiveCollector.needsFencing(true);
		int i = 0, lgth = dest.length;
		LongBuffer buffer = this.buffer;
		// Doubles hold longs exactly only up to 2^53 in magnitude; larger values are rounded.
		for (int p = position; i < lgth; i++, p++)
			dest[i] = (double) buffer.get(p);
	}

	@Override
	public Object read(int position) {
		// Returns the value boxed as a Long.
		return readLong(position);
	}

	@Override
	public long readLong(int position) {
		ActiveCollector.needsFencing(true);
		return this.buffer.get(position);
	}

	@Override
	public float readFloat(int position) {
		return (float) readLong(position);
	}

	@Override
	public double readDouble(int position) {
		return (double) readLong(position);
	}

	@Override
	public void write(int position, int[] src) {
		int i = 0, lgth = src.length;
		LongBuffer buffer = this.buffer;
	    for (int p = position; i < lgth; i++, p++) {
	      buffer.put(p, (long) src[i]);
	    }
	}

	@Override
	public void write(int position, long[] src) {
		int i = 0, lgth = src.length;
		LongBuffer buffer = this.buffer;
	    for (int p = position; i < lgth; i++, p++) {
	      buffer.put(p, src[i]);
	    }
	}

	@Override
	public void write(int position, Object value) {
		// Values that are not a Number, null included, leave the slot unchanged; a Double such as
		// 2.9 is stored as 2 through longValue.
		if (value instanceof Number) {
			writeLong(position, ((Number)value).longValue());
		}
	}

	@Override
	public void writeInt(int position, int v) {
		writeLong(position, v);
	}

	@Override
	public void writeLong(int position, long v) {
	    this.buffer.put(position, v);
	}

	@Override
	public void addInt(int position, int addedValue) {
		addLong(position, addedValue);
	}

	@Override
	public void addLong(int position, long addedValue) {
		ActiveCollector.needsFencing(true);
		// Reads the current value, adds and writes back, so addLong(p, 5) on a slot holding 10
		// stores 15.
		writeLong(position, readLong(position) + addedValue);
	}

	@Override
	public void fillLong(int position, int lgth, long v) {
		int i = 0;
		LongBuffer buffer = this.buffer;
		for (int p = position; i < lgth; i++, p++) {
			buffer.put(p, v);
		}
	}

	@Override
	public void fillInt(int position, int lgth, int v) {
		int i = 0;
		LongBuffer buffer = this.buffer;
		for (int p = position; i < lgth; i++, p++) {
			// The int is widened to long for each put, so -1 is stored as -1L.
			buffer.put(p, v);
		}
	}

	@Override
	public void scale(int position, int lgth, int v) {
		ActiveCollector.needsFencing(true);
		int i = 0;
		LongBuffer buffer = this.buffer;
		for (int p = position; i < lgth; i++, p++) {
			// The int factor is promoted to long before multiplying, so the product is computed in
			// 64 bits.
			buffer.put(p, v * buffer.get(p));
		}
	}

	@Override
	public void scale(int position, int lgth, long v) {
		ActiveCollector.needsFencing(true);
		int i = 0;
		LongBuffer buffer = this.buffer;
		for (int p = position; i < lgth; i++, p++) {
			buffer.put(p, v * buffer.get(p));
		}
	}

	@Override
	public void divide(int position, int lgth, int v) {
		ActiveCollector.needsFencing(true);
		int i = 0;
		LongBuffer buffer = this.buffer;
		for (int p = position; i < lgth; i++, p++) {
			// Long division truncates toward zero, so -7 divided by 2 stores -3; a divisor of zero
			// throws ArithmeticException.
			buffer.put(p, buffer.get(p) / v);
		}
	}

	@Override
	public void divide(int position, int lgth, long v) {
		ActiveCollector.needsFencing(true);
		int i = 0;
		LongBuffer buffer = this.buffer;
		for (int p = position; i < lgth; i++, p++) {
			buffer.put(p, buffer.get(p) / v);
		}
	}

	@Override
	public void translate(int position, int lgth, int v) {
		ActiveCollector.needsFencing(true);
		int i = 0;
		LongBuffer buffer = this.buffer;
		for (int p = position; i < lgth; i++, p++) {
			buffer.put(p, v + buffer.get(p));
		}
	}

	@Override
	public void translate(int position, int lgth, long v) {
		ActiveCollector.needsFencing(true);
		int i = 0;
		LongBuffer buffer = this.buffer;
		for (int p = position; i < lgth; i++, p++) {
			buffer.put(p, v + buffer.get(p));
		}
	}

	@Override
	public int hashCode(int position, int lgth) {
		ActiveCollector.needsFencing(true);
	    int result = 1;
	    int i = 0;
		LongBuffer buffer = this.buffer;
	    for(int p = position; i < lgth; i++, p++) {
	      long x = buffer.get(p);
	      // Folds each long as Long.hashCode does and combines with factor 31 as Arrays.hashCode
	      // does, so an empty range hashes to 1.
	      int h = (int) (x ^ (x >>> 32));
	      result = 31 * result + h;
	    }
	    return result;
	  }

	@Override
	public IPrimitiveIterator topK(int position, int lgth, int k) {
		return topKMinHeapLong(position, lgth, k);
	}

	/**
	 * The min-heap keeps the k largest values seen so far, with the smallest of them at the root;
	 * a new item evicts the root only when strictly greater. For k = 2 over 5, 1, 7, 3 the heap
	 * goes {5,1}, then {5,7}, and 3 is rejected, leaving root 5.
	 */
	protected MinHeapLong topKMinHeapLong(int position, int lgth, int k) {
		ActiveCollector.needsFencing(true);
		LongBuffer buffer = this.buffer;
		MinHeapLong h = new MinHeapLong(k);
		int s, i = position;
		final int end = position+lgth;
		for(; i < end; i++) {
			s = h.size();
			long item = buffer.get(i);
			if (s < k || item > h.peek()) {
				if (s == k)
					h.poll();
				h.add(item);
			}
		}

		return h;
	}

	protected MinHeapLongWithIndices topKMinHeapWithIndicesLong(int position, int lgth, int k) {
		ActiveCollector.needsFencing(true);
		LongBuffer buffer = this.buffer;
		MinHeapLongWithIndices h = new MinHeapLongWithIndices(k);
		int s, i = position;
		final int end = position+lgth;
		for(; i < end; i++) {
			s = h.size();
			long item = buffer.get(i);
			if (s < k || item > h.peek()) {
				if (s == k)
					h.poll();
				// Stores the offset from position rather than the absolute buffer index.
				h.add(item, i - position);
			}
		}

		return h;
	}

	@Override
	public IPrimitiveIterator bottomK(int position, int lgth, int k) {
		return bottomKMaxHeapLong(position, lgth, k);
	}

	/**
	 * Mirror of the top-k scan: a max-heap keeps the k smallest values, and an item replaces the
	 * root only when strictly smaller.
	 */
	protected MaxHeapLong bottomKMaxHeapLong(int position, int lgth, int k) {
		ActiveCollector.needsFencing(true);
		LongBuffer buffer = this.buffer;
		MaxHeapLong h = new MaxHeapLong(k);
		int s, i = position;
		final int end = position+lgth;
		for(; i < end; i++) {
			s = h.size();
			long item = buffer.get(i);
			if (s < k || item < h.peek()) {
				if (s == k)
					h.poll();
				h.add(item);
			}
		}

		return h;
	}

	protected MaxHeapLongWithIndices bottomKMaxHeapWithIndicesLong(int position, int lgth, int k) {
		ActiveCollector.needsFencing(true);
		LongBuffer buffer = this.buffer;
		MaxHeapLongWithIndices h = new MaxHeapLongWithIndices(k);
		int s, i = position;
		final int end = position+lgth;
		for(; i < end; i++) {
			s = h.size();
			long item = buffer.get(i);
			if (s < k || item < h.peek()) {
				if (s == k)
					h.poll();
				h.add(item, i - position);
			}
		}

		return h;
	}

	@Override
	public int[] topKIndices(int position, int lgth, int k) {
		MinHeapLongWithIndices h = topKMinHeapWithIndicesLong(position, lgth, k);
		// The heap is sorted before its index array is read, so the returned offsets follow sorted
		// order instead of heap layout.
		h.sort();
		return h.getArrayIndices();
	}

	@Override
	public int[] bottomKIndices(int position, int lgth, int k) {
		MaxHeapLongWithIndices h = bottomKMaxHeapWithIndicesLong(position, lgth, k);
		h.sort();
		return h.getArrayIndices();
	}

	@Override
	public long quantileLong(int position, int lgth, double r) {
		// Accepts r in the range (0, 1]; r equal to 1 passes the check.
		if (r <= 0 || r > 1)
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		else if (r >= 0.5) {
			// Keeps the top lgth - rank + 1 values, so the min-heap root is the rank-th smallest;
			// with lgth 10 and rank 9 it keeps 2 values and returns the smaller one.
			return topKMinHeapLong(position, lgth, lgth - nearestRank(lgth, r) + 1).peek();
		}
		else {
			// Keeps the rank smallest values, so the max-heap root is the rank-th smallest; rank 3
			// returns the third smallest value.
			return bottomKMaxHeapLong(position, lgth, nearestRank(lgth, r)).peek();
		}
	}

	@Override
	public float quantileFloat(int position, int lgth, double r) {
		// The long quantile is widened to float on return.
		return quantileLong(position, lgth, r);
	}

	@Override
	public double quantileDouble(int position, int lgth, double r) {
		return quantileLong(position, lgth, r);
	}

	@Override
	public int quantileIndex(int position, int lgth, double r) {
		if (r <= 0 || r > 1)
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		else if (r >= 0.5) {
			// Returns the root's index as an offset from position, chosen by the same rank logic
			// as quantileLong.
			return topKMinHeapWithIndicesLong(position, lgth, lgth - nearestRank(lgth, r) + 1).peekIndex();
		}
		else {
			return bottomKMaxHeapWithIndicesLong(position, lgth, nearestRank(lgth, r)).peekIndex();
		}
	}

	/**
	 * Registers this class with VectorBindings once, when the class is initialized, and keeps the
	 * returned id for getBlockBindingId.
	 */
	private static final int BINDING_ID = VectorBindings.addVectorClass(BufferLongVectorBlock.class);

	@Override
	public int getBlockBindingId() {
		return BINDING_ID;
	}

}
