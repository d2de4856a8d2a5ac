package com.selsaren.vector.buffer.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.heap.impl.MaxHeapInteger;
import com.selsaren.heap.impl.MaxHeapIntegerWithIndices;
import com.selsaren.heap.impl.MinHeapInteger;
import com.selsaren.heap.impl.MinHeapIntegerWithIndices;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.Types;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.binding.impl.VectorBindings;

import java.nio.IntBuffer;

/**
 * {@link IVectorBlock} based on an integer buffer
 */
@SuppressWarnings({"restriction"})
public class BufferIntegerVectorBlock extends ABufferVectorBlock<IntBuffer> {

	/**
	 * Constructor
	 */
	public BufferIntegerVectorBlock(IAllocationSettings allocationSettings, IntBuffer buffer) {
		super(allocationSettings, buffer);
	}

	/**
	 * Returns the buffer
	 *
	 * @return the underlying buffer
	 */
	public IntBuffer getBuffer() {
		return this.buffer;
	}

	/**
	 * Returns the component type
	 *
	 * @return an integer
	 * @see Types
	 */
	@Override
	public int getComponentType() {
		return Types.TYPE_INT;
	}

	/**
	 * Utility method - Transfers a range of the vector into an integer array.
	 *
	 * @param position absolute vector index to start from
	 * @param dest    integer array wil contain the copied values
	 */
	@Override
	public void transfer(int position, int[] dest) {
		ActiveCollector.needsFencing(true);

		// The copy length comes from dest, so an empty array copies nothing.
		final int lgth = dest.length;
		final IntBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
			dest[i] = buffer.get(pos);
		}
	}

	/**
	 * Utility method - Transfers a range of the vector into an long array.
	 *
	 * @param position absolute vector index to start from
	 * @param dest    long array wil contain the copied values
	 */

	@Override
	public void transfer(int position, long[] dest) {
		ActiveCollector.needsFencing(true);

		final int lgth = dest.length;
		final IntBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
			dest[i] = buffer.get(pos);
		}
	}

	/**
	 * Utility method - Transfers a range of the vector into an float array.
	 *
	 * @param position absolute vector index to start from
	 * @param dest    float array wil contain the copied values
	 */
	@Override
	public void transfer(int position, float[] dest) {
		ActiveCollector.needsFencing(true);

		final int lgth = dest.length;
		final IntBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
			// Ints above 2^24 in magnitude round when converted to float; the long and double
			// copies are exact.
			dest[i] = buffer.get(pos);
		}
	}

	/**
	 * Utility method - Transfers a range of the vector into an double array.
	 *
	 * @param position            absolute vector index to start from
	 * @param dest                double array wil contain the copied values
	 */
	@Override
	public void transfer(int position, double[] dest) {
		ActiveCollector.needsFencing(true);

		final int lgth = dest.length;
		final IntBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
			dest[i] = buffer.get(pos);
		}
	}

	/**
	 * Utility method - Reads the value at the given index as an object
	 *
	 * @param position absolute vector index
	 * @return the boxed value at the given index
	 */
	@Override
	public Object read(int position) {
		return readInt(position);
	}

	/**
	 * Utility method - Reads the value at the given index as a primitive
	 *
	 * @param position absolute vector index
	 * @return the primitive value at the given index
	 */

	@Override
	public int readInt(int position) {
		ActiveCollector.needsFencing(true);

		return this.buffer.get(position);
	}

	@Override
	public long readLong(int position) {
		// Widening from int is exact for long and double; readFloat can round large values.
		return readInt(position);
	}

	@Override
	public float readFloat(int position) {
		return readInt(position);
	}

	@Override
	public double readDouble(int position) {
		return readInt(position);
	}

	/**
	 * Utility method - Writes an integer array into an integer vector.
	 *
	 * @param position      absolute vector index to start from
	 * @param src           integer array containing the values to write into the integer vector
	 */
	@Override
	public void write(int position, int[] src) {
		final int lgth = src.length;
		final IntBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
			buffer.put(pos, src[i]);
		}
	}

	/**
	 * Utility method - Writes a value into a vector.
	 *
	 * @param position      absolute vector index where the value is written
	 * @param value         the value as an Object
	 */
	@Override
	public void write(int position, Object value) {
		if (value instanceof Number) {
			// Any Number is narrowed with intValue, so fractions are truncated and large longs
			// wrap; a null or non-Number value is silently ignored.
			writeInt(position, ((Number) value).intValue());
		}
		// TODO Log otherwise...
	}

	@Override
	public void writeInt(int position, int v) {
		this.buffer.put(position, v);
	}

	@Override
	public void addInt(int position, int addedValue) {
		ActiveCollector.needsFencing(true);

		// This read then write is not atomic, and the sum wraps on int overflow without any error.
		writeInt(position, readInt(position) + addedValue);
	}

	/**
	 * Utility method - Fill a range of an integer vector with a value
	 *
	 * @param position absolute vector index to start from
	 * @param lgth     the number of cells to fill
	 * @param v        the value to write in the range
	 */
	@Override
	public void fillInt(int position, int lgth, int v) {
		final IntBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
			buffer.put(pos, v);
		}
	}

	/**
	 * Utility method - multiply a range of the vector by a value
	 *
	 * @param position            absolute vector index
	 * @param lgth                takes into account the given number of vector cells
	 * @param v                   a value
	 */
	@Override
	public void scale(int position, int lgth, int v) {
		ActiveCollector.needsFencing(true);

		final IntBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
			// The product wraps on overflow: for example 2^30 scaled by 4 becomes 0.
			buffer.put(pos, v * buffer.get(pos));
		}
	}

	/**
	 * Utility method- divide a vector with an integer
	 *
	 * @param position            absolute vector index
	 * @param lgth                takes into account the given number of vector cells
	 * @param v                   a value
	 */
	@Override
	public void divide(int position, int lgth, int v) {
		ActiveCollector.needsFencing(true);

		final IntBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
			// Integer division truncates toward zero, so -7 / 2 is -3; v = 0 throws
			// ArithmeticException after earlier cells have already been divided.
			buffer.put(pos, buffer.get(pos) / v);
		}
	}

	/**
	 * Utility method - adds a value to a vector
	 *
	 * @param position            absolute vector index
	 * @param lgth                takes into account the given number of vector cells
	 * @param v                   a value
	 */
	@Override
	public void translate(int position, int lgth, int v) {
		ActiveCollector.needsFencing(true);

		final IntBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
			// The sum wraps on overflow; no saturation is applied.
			buffer.put(pos, v + buffer.get(pos));
		}
	}

	/**
	 * @see Arrays#hashCode(int[])
	 */
	@Override
	public int hashCode(int position, int lgth) {
		ActiveCollector.needsFencing(true);
		int result = 1;
		IntBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
			// The int itself is used as the element hash, matching Arrays.hashCode(int[]); an
			// empty range hashes to 1.
			final int bits = buffer.get(pos);
			result = 31 * result + bits;
		}
		return result;
	}

	@Override
	public IPrimitiveIterator topK(int position, int lgth, int k) {
		return topKMinHeapInteger(position, lgth, k);
	}

	// Min-heap of capacity k holding the k largest values; the root is the smallest of them. For
	// 4, 8, 2, 6 with k = 2 it keeps 6 and 8.
	protected MinHeapInteger topKMinHeapInteger(int position, int lgth, int k) {
		ActiveCollector.needsFencing(true);

		IntBuffer buffer = this.buffer;
		final MinHeapInteger h = new MinHeapInteger(k);
		final int end = position + lgth;
		for (int i = position; i < end; ++i) {
			int s = h.size();
			final int item = buffer.get(i);
			// The strict comparison leaves an equal value out once the heap is full, so among ties
			// the earliest ones are kept.
			if (s < k || item > h.peek()) {
				if (s == k)
					h.poll();
				h.add(item);
			}
		}
		return h;
	}

	protected MinHeapIntegerWithIndices topKMinHeapWithIndicesInteger(int position, int lgth, int k) {
		ActiveCollector.needsFencing(true);

		IntBuffer buffer = this.buffer;
		final MinHeapIntegerWithIndices h = new MinHeapIntegerWithIndices(k);
		final int end = position + lgth;
		for (int i = position; i < end; ++i) {
			int s = h.size();
			final int item = buffer.get(i);
			if (s < k || item > h.peek()) {
				if (s == k)
					h.poll();
				// Stored indices are offsets from position, not absolute buffer indices.
				h.add(item, i - position);
			}
		}
		return h;
	}

	@Override
	public IPrimitiveIterator bottomK(int position, int lgth, int k) {
		return bottomKMaxHeapInteger(position, lgth, k);
	}

	protected MaxHeapInteger bottomKMaxHeapInteger(int position, int lgth, int k) {
		ActiveCollector.needsFencing(true);

		IntBuffer buffer = this.buffer;
		final MaxHeapInteger h = new MaxHeapInteger(k);
		final int end = position + lgth;
		for (int i = position; i < end; ++i) {
			int s = h.size();
			final int item = buffer.get(i);
			// Mirror of the top-k scan, keeping the k smallest values with the largest of them at
			// the root.
			if (s < k || item < h.peek()) {
				if (s == k)
					h.poll();
				h.add(item);
			}
		}
		return h;
	}


	protected MaxHeapIntegerWithIndices bottomKMaxHeapWithIndicesInteger(int position, int lgth, int k) {
		ActiveCollector.needsFencing(true);

		IntBuffer buffer = this.buffer;
		final MaxHeapIntegerWithIndices h = new MaxHeapIntegerWithIndices(k);
		final int end = position + lgth;
		for (int i = position; i < end; ++i) {
			int s = h.size();
			final int item = buffer.get(i);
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
		final MinHeapIntegerWithIndices h = topKMinHeapWithIndicesInteger(position, lgth, k);
		// The sort orders the heap before its indices are copied; skipping it returns them in heap
		// layout.
		h.sort();
		return h.getArrayIndices();
	}

	@Override
	public int[] bottomKIndices(int position, int lgth, int k) {
		final MaxHeapIntegerWithIndices h = bottomKMaxHeapWithIndicesInteger(position, lgth, k);
		h.sort();
		return h.getArrayIndices();
	}

	/**
	 * @param p order = median if 0.5, first quantile if 0.25, third quantile if 0.75
	 */
	@Override
	public int quantileInt(int position, int lgth, double p) {
		// p must lie in (0, 1]; p = 1 passes despite the wording of the message.
		if (p <= 0 || p > 1)
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		// The smaller heap is used for each side. With lgth = 10 and a rank of 8, k = 3 and the
		// root is the 8th smallest value.
		if (p >= .5)
			return topKMinHeapInteger(position, lgth, lgth - nearestRank(lgth, p) + 1).peek();
		return bottomKMaxHeapInteger(position, lgth, nearestRank(lgth, p)).peek();
	}

	@Override
	public long quantileLong(int position, int lgth, double p) {
		// Widening an int is exact for long and double; the float result rounds when its magnitude
		// is above 2^24.
		return (long) quantileInt(position, lgth, p);
	}

	@Override
	public float quantileFloat(int position, int lgth, double p) {
		return (float) quantileInt(position, lgth, p);
	}

	@Override
	public double quantileDouble(int position, int lgth, double p) {
		return (double) quantileInt(position, lgth, p);
	}

	/**
	 * @param p order = median if 0.5, first quantile if 0.25, third quantile if 0.75
	 */
	@Override
	public int quantileIndex(int position, int lgth, double p) {
		if (p <= 0 || p > 1)
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		if (p >= .5)
			return topKMinHeapWithIndicesInteger(position, lgth, lgth - nearestRank(lgth, p) + 1).peekIndex();
		// The returned index is relative to position.
		return bottomKMaxHeapWithIndicesInteger(position, lgth, nearestRank(lgth, p)).peekIndex();
	}

	private static final int BINDING_ID = VectorBindings.addVectorClass(BufferIntegerVectorBlock.class);

	@Override
	public int getBlockBindingId() { return BINDING_ID; }

}
