package com.selsaren.vector.buffer.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.heap.impl.MaxHeapFloat;
import com.selsaren.heap.impl.MaxHeapFloatWithIndices;
import com.selsaren.heap.impl.MinHeapFloat;
import com.selsaren.heap.impl.MinHeapFloatWithIndices;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.Types;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.binding.impl.VectorBindings;

import java.nio.FloatBuffer;

/**
 * {@link IVectorBlock} based on an float buffer
 */
@SuppressWarnings({"restriction"})
public class BufferFloatVectorBlock extends ABufferVectorBlock<FloatBuffer> {

	/**
	 * Constructor
	 */
	public BufferFloatVectorBlock(IAllocationSettings allocationSettings, FloatBuffer buffer) {
		super(allocationSettings, buffer);
	}

	/**
	 * Returns the buffer
	 *
	 * @return the underlying buffer
	 */
	public FloatBuffer getBuffer() {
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
		return Types.TYPE_FLOAT;
	}

	/**
	 * Utility method - Transfers a range of the vector into an float array.
	 *
	 * @param position            absolute vector index to start from
	 * @param dest                float array wil contain the copied values
	 */
	@Override
	public void transfer(int position, float[] dest) {
		// Reads here call needsFencing before touching the buffer; keep this call ahead of the
		// loop in any new read path.
		ActiveCollector.needsFencing(true);

		// The copy length comes from dest, so the caller sizes the range; an empty array copies
		// nothing.
		final int lgth = dest.length;
		final FloatBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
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
		final FloatBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
			// Each float widens exactly to double, so nothing is lost in this copy.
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
		return readFloat(position);
	}

	/**
	 * Utility method - Reads the value at the given index as a primitive
	 *
	 * @param position absolute vector index
	 * @return the primitive value at the given index
	 */

	@Override
	public float readFloat(int position) {
		ActiveCollector.needsFencing(true);

		return this.buffer.get(position);
	}

	@Override
	public double readDouble(int position) {
		// Float to double is exact, so this agrees with readFloat bit for bit, NaN included.
		return readFloat(position);
	}

	/**
	 * Utility method - Writes an int array into a float vector.
	 *
	 * @param position      absolute vector index to start from
	 * @param src           int array containing the values to write into the float vector
	 */
	@Override
	public void write(int position, int[] src) {
		final int lgth = src.length;
		final FloatBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
			// Ints above 2^24 in magnitude are rounded to the nearest float, for example 16777217
			// is stored as 16777216.
			buffer.put(pos, src[i]);
		}
	}

	/**
	 * Utility method - Writes a long array into a float vector.
	 *
	 * @param position      absolute vector index to start from
	 * @param src           long array containing the values to write into the float vector
	 */
	@Override
	public void write(int position, long[] src) {
		final int lgth = src.length;
		final FloatBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
			// The long to float conversion rounds to about 24 significant bits, so large longs
			// lose their low digits.
			buffer.put(pos, src[i]);
		}
	}

	/**
	 * Utility method - Writes a float array into a float vector.
	 *
	 * @param position      absolute vector index to start from
	 * @param src           float array containing the values to write into the float vector
	 */
	@Override
	public void write(int position, float[] src) {
		final int lgth = src.length;
		final FloatBuffer buffer = this.buffer;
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
		// Any Number is narrowed through floatValue, so a Double or Long loses precision here; a
		// null or non-Number value is silently ignored.
		if (value instanceof Number) {
			writeFloat(position, ((Number) value).floatValue());
		}
		// TODO Log otherwise...
	}

	@Override
	public void writeInt(int position, int v) {
		writeFloat(position, (float) v);
	}

	@Override
	public void writeLong(int position, long v) {
		// The cast rounds, so writing a long and reading it back may give a different value.
		writeFloat(position, (float) v);
	}

	@Override
	public void writeFloat(int position, float v) {
		this.buffer.put(position, v);
	}

	@Override
	public void addInt(int position, int addedValue) {
		addFloat(position, addedValue);
	}

	@Override
	public void addLong(int position, long addedValue) {
		addFloat(position, addedValue);
	}

	@Override
	public void addFloat(int position, float addedValue) {
		// This is a separate read and write, not an atomic add; two threads adding to the same
		// cell can lose an update.
		ActiveCollector.needsFencing(true);

		final FloatBuffer buffer = this.buffer;
		buffer.put(position, buffer.get(position) + addedValue);
	}

	/**
	 * Utility method - Fill a range of a float vector with a value
	 *
	 * @param position      absolute vector index to start from
	 * @param lgth          the number of cells to fill
	 * @param v             the value to write in the range
	 */
	@Override
	public void fillFloat(int position, int lgth, float v) {
		final FloatBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
			buffer.put(pos, v);
		}
	}

	/**
	 * Utility method - Fill a range of a float vector with a value
	 *
	 * @param position      absolute vector index to start from
	 * @param lgth          the number of cells to fill
	 * @param v             the value to write in the range
	 */
	@Override
	public void fillLong(int position, int lgth, long v) {
		final FloatBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
			// The long is widened to float once per cell, with the same rounding for every cell.
			buffer.put(pos, v);
		}
	}

	/**
	 * Utility method - Fill a range of a float vector with a value
	 *
	 * @param position      absolute vector index to start from
	 * @param lgth          the number of cells to fill
	 * @param v             the value to write in the range
	 */
	@Override
	public void fillInt(int position, int lgth, int v) {
		final FloatBuffer buffer = this.buffer;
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

		final FloatBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
			// The int factor is converted to float before multiplying, so the product is computed
			// in float precision.
			buffer.put(pos, v * buffer.get(pos));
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
	public void scale(int position, int lgth, long v) {
		ActiveCollector.needsFencing(true);

		final FloatBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
			buffer.put(pos, v * buffer.get(pos));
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
	public void scale(int position, int lgth, float v) {
		ActiveCollector.needsFencing(true);

		final FloatBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
			// Overflow gives Infinity and 0 times Infinity gives NaN, as in IEEE float arithmetic;
			// nothing is checked.
			buffer.put(pos, v * buffer.get(pos));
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

		final FloatBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
			buffer.put(pos, v + buffer.get(pos));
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
	public void translate(int position, int lgth, long v) {
		ActiveCollector.needsFencing(true);

		final FloatBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
			buffer.put(pos, v + buffer.get(pos));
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
	public void translate(int position, int lgth, float v) {
		ActiveCollector.needsFencing(true);

		final FloatBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
			buffer.put(pos, v + buffer.get(pos));
		}
	}

	/**
	 * @see Arrays#hashCode(float[])
	 */
	@Override
	public int hashCode(int position, int lgth) {
		ActiveCollector.needsFencing(true);
		int result = 1;
		FloatBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
			// floatToIntBits folds every NaN into one canonical pattern, so ranges holding
			// different NaN payloads hash alike; this matches Arrays.hashCode(float[]) over the
			// same values, and an empty range hashes to 1.
			final int bits = Float.floatToIntBits(buffer.get(pos));
			result = 31 * result + bits;
		}
		return result;
	}

	@Override
	public IPrimitiveIterator topK(int position, int lgth, int k) {
		return topKMinHeapFloat(position, lgth, k);
	}

	// Keeps the k largest values in a min-heap of capacity k so its root is the smallest kept
	// value. For 5, 1, 9, 3 with k = 2 the heap ends with 5 and 9, root 5.
	protected MinHeapFloat topKMinHeapFloat(int position, int lgth, int k) {
		ActiveCollector.needsFencing(true);

		FloatBuffer buffer = this.buffer;
		final MinHeapFloat h = new MinHeapFloat(k);
		final int end = position + lgth;
		for (int i = position; i < end; ++i) {
			int s = h.size();
			final float item = buffer.get(i);
			// The comparison is strict, so a value equal to the root does not displace it;
			// comparisons with NaN are false, so NaN only enters while the heap is not yet full.
			if (s < k || item > h.peek()) {
				// Poll before add so the heap never grows past k.
				if (s == k)
					h.poll();
				h.add(item);
			}
		}
		return h;
	}

	protected MinHeapFloatWithIndices topKMinHeapWithIndicesFloat(int position, int lgth, int k) {
		ActiveCollector.needsFencing(true);

		FloatBuffer buffer = this.buffer;
		final MinHeapFloatWithIndices h = new MinHeapFloatWithIndices(k);
		final int end = position + lgth;
		for (int i = position; i < end; ++i) {
			int s = h.size();
			final float item = buffer.get(i);
			if (s < k || item > h.peek()) {
				if (s == k)
					h.poll();
				// Indices are stored relative to position, so results run from 0 to lgth minus 1,
				// not absolute buffer indices.
				h.add(item, i - position);
			}
		}
		return h;
	}

	@Override
	public IPrimitiveIterator bottomK(int position, int lgth, int k) {
		return bottomKMaxHeapFloat(position, lgth, k);
	}

	// Mirror of the top-k scan: a max-heap of the k smallest values whose root is the largest kept
	// value.
	protected MaxHeapFloat bottomKMaxHeapFloat(int position, int lgth, int k) {
		ActiveCollector.needsFencing(true);

		FloatBuffer buffer = this.buffer;
		final MaxHeapFloat h = new MaxHeapFloat(k);
		final int end = position + lgth;
		for (int i = position; i < end; ++i) {
			int s = h.size();
			final float item = buffer.get(i);
			if (s < k || item < h.peek()) {
				if (s == k)
					h.poll();
				h.add(item);
			}
		}
		return h;
	}

	protected MaxHeapFloatWithIndices bottomKMaxHeapWithIndicesFloat(int position, int lgth, int k) {
		ActiveCollector.needsFencing(true);

		FloatBuffer buffer = this.buffer;
		final MaxHeapFloatWithIndices h = new MaxHeapFloatWithIndices(k);
		final int end = position + lgth;
		for (int i = position; i < end; ++i) {
			int s = h.size();
			final float item = buffer.get(i);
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
		final MinHeapFloatWithIndices h = topKMinHeapWithIndicesFloat(position, lgth, k);
		// Sorting puts the indices in the heap's order before they are copied out; without it they
		// come back in heap layout.
		h.sort();
		return h.getArrayIndices();
	}

	@Override
	public int[] bottomKIndices(int position, int lgth, int k) {
		final MaxHeapFloatWithIndices h = bottomKMaxHeapWithIndicesFloat(position, lgth, k);
		h.sort();
		return h.getArrayIndices();
	}

	/**
	 * @param p order = median if 0.5, first quantile if 0.25, third quantile if 0.75
	 */
	@Override
	public float quantileFloat(int position, int lgth, double p) {
		// p must lie in (0, 1]; p = 1 is accepted even though the message says less than 1.
		if (p <= 0 || p > 1)
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		// Picks the smaller heap for the rank: at or above the median the top side is shorter.
		// With lgth = 10 and a rank of 8, k = 10 - 8 + 1 = 3, and the root of the 3 largest values
		// is the 8th smallest.
		if (p >= .5)
			return topKMinHeapFloat(position, lgth, lgth - nearestRank(lgth, p) + 1).peek();
		// Below the median the root of a max-heap holding the rank smallest values is exactly the
		// value at that rank.
		return bottomKMaxHeapFloat(position, lgth, nearestRank(lgth, p)).peek();
	}
	
	@Override
	public double quantileDouble(int position, int lgth, double p) {
		return quantileFloat(position, lgth, p);
	}

	/**
	 * @param p order = median if 0.5, first quantile if 0.25, third quantile if 0.75
	 */
	@Override
	public int quantileIndex(int position, int lgth, double p) {
		if (p <= 0 || p > 1)
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		if (p >= .5)
			return topKMinHeapWithIndicesFloat(position, lgth, lgth - nearestRank(lgth, p) + 1).peekIndex();
		// The index returned is relative to position, like the top-k and bottom-k indices.
		return bottomKMaxHeapWithIndicesFloat(position, lgth, nearestRank(lgth, p)).peekIndex();
	}

	// Registration runs once when the class initialises; the returned id is what getBlockBindingId
	// reports for every instance.
	private static final int BINDING_ID = VectorBindings.addVectorClass(BufferFloatVectorBlock.class);

	@Override
	public int getBlockBindingId() { return BINDING_ID; }

}
