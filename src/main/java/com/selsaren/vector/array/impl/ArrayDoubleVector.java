/*
 * Wraps a caller-supplied double[] as a mutable vector whose reads and writes go straight to that
 * array, widening int and long inputs to double. Bulk write, copy, fill, scale and translate loop
 * over the array without range checks of their own, so bad positions surface as Java array
 * exceptions. Selection methods scan a range once, keeping at most k values in a bounded heap:
 * topK and bottomK return that heap, the index forms sort it and return range-relative positions,
 * and quantiles read its peek. Binding ids come from VectorBindings during class initialisation.
 */
package com.selsaren.vector.array.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.impl.VectorsAllocationSettings;
import com.selsaren.heap.impl.MaxHeapDouble;
import com.selsaren.heap.impl.MaxHeapDoubleWithIndices;
import com.selsaren.heap.impl.MinHeapDouble;
import com.selsaren.heap.impl.MinHeapDoubleWithIndices;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.vector.IRandomAccessVector;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.binding.impl.VectorBindings;
import com.selsaren.vector.impl.EmptyVector;
import com.selsaren.vector.impl.DoubleFixedBlockVector;

import java.util.Arrays;
import java.util.Objects;

public class ArrayDoubleVector extends AArrayVector {
	private static final long serialVersionUID = 5110L;
	/**
	 * getComponentType reads its type from these static settings, so every instance of this class
	 * reports the same component type.
	 */
	protected static final IAllocationSettings ALLOCATION_SETTINGS = VectorsAllocationSettings.createDouble(-1);
	protected final double[] underlying;

	/**
	 * Default constructor.
	 *
	 * @param underlying wrapped array. cannot be null.
	 */
	public ArrayDoubleVector(double[] underlying) {
		// The array is stored as given, not copied, so later changes made by the caller show in
		// the vector and the reverse; a null array throws NullPointerException with this message.
		this.underlying = Objects.requireNonNull(underlying, "Null value cannot be wrapped.");
	}

	public static ArrayDoubleVector of(double... values) {
		// The varargs array becomes the backing array, so passing an existing double[] shares it
		// rather than copying it.
		return new ArrayDoubleVector(values);
	}

	public double[] getUnderlying() {
		// Returns the live backing array, so writes through it change this vector without going
		// through its methods.
		return underlying;
	}

	@Override
	public ITransientVector sort() {
		double[] copy = toDoubleArray();
		Arrays.sort(copy);
		return new ArrayDoubleVector(copy);
	}

	@Override
	public void sortInPlace() {
		// Arrays.sort on doubles places -0.0 before 0.0 and NaN after every other value.
		Arrays.sort(underlying);
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return ALLOCATION_SETTINGS;
	}

	@Override
	public int getComponentType() {
		return ALLOCATION_SETTINGS.getComponentType();
	}

	@Override
	public int size() {
		return this.underlying.length;
	}

	@Override
	public Double read(final int index) {
		// Boxes the value into a Double on each call; readDouble gives the same value without the
		// allocation.
		return this.readDouble(index);
	}

	@Override
	public double readDouble(final int index) {
		return this.underlying[index];
	}

	@Override
	public boolean isNull(final int position) {
		// A primitive double array cannot hold nulls, so no position is ever null.
		return false;
	}

	@Override
	public void write(final int position, int[] src) {
		// Writes src from position onward; if src runs past the end, the in-range elements are
		// already written when ArrayIndexOutOfBoundsException is thrown.
		int pos = position;
		for (int v : src) {
			this.underlying[pos] = v;
			++pos;
		}
	}

	@Override
	public void write(final int position, long[] src) {
		int pos = position;
		for (long v : src) {
			this.underlying[pos] = v;
			++pos;
		}
	}

	@Override
	public void write(int position, double[] src) {
		int pos = position;
		for (double v : src) {
			this.underlying[pos] = v;
			++pos;
		}
	}

	@Override
	public void write(final int index, final Object value) {
		// Values that are not Numbers, null included, are ignored without error; any Number is
		// converted with doubleValue before being stored.
		if (value instanceof Number) {
			this.writeDouble(index, ((Number) value).doubleValue());
		}
	}

	@Override
	public void writeInt(final int index, final int value) {
		// long values above 2^53 are rounded to the nearest double, so writes and adds of
		// such values may not keep the exact integer.
		this.underlying[index] = (double) value;
	}

	@Override
	public void writeLong(final int index, final long value) {
		this.underlying[index] = (double) value;
	}

	@Override
	public void writeDouble(final int index, final double value) {
		this.underlying[index] = value;
	}

	@Override
	public void addInt(final int index, final int value) {
		this.underlying[index] += value;
	}

	@Override
	public void addLong(final int index, final long value) {
		this.underlying[index] += value;
	}

	@Override
	public void addDouble(final int index, final double value) {
		this.underlying[index] += value;
	}

	@Override
	public void copyTo(double[] dst) {
		// Copies dst.length values from index 0, so dst may be shorter than the vector; a longer
		// dst makes System.arraycopy throw before anything is copied.
		System.arraycopy(this.underlying, 0, dst, 0, dst.length);
	}

	@Override
	public void copyFrom(int[] src) {
		// Writes src.length widened values from index 0; a src longer than the vector throws only
		// after every slot has been overwritten.
		for (int i = 0, length = src.length; i < length; ++i) {
			this.underlying[i] = (double) src[i];
		}
	}

	@Override
	public void copyFrom(long[] src) {
		for (int i = 0, length = src.length; i < length; ++i) {
			this.underlying[i] = (double) src[i];
		}
	}

	@Override
	public void copyFrom(double[] src) {
		// A src longer than the vector makes System.arraycopy throw without changing underlying.
		System.arraycopy(src, 0, this.underlying, 0, src.length);
	}

	@Override
	public void fillInt(int value) {
		Arrays.fill(this.underlying, (double) value);
	}

	@Override
	public void fillInt(int position, int lgth, int v) {
		// Fills the range from position up to position + lgth; Arrays.fill rejects a negative lgth
		// with IllegalArgumentException and an end past size with ArrayIndexOutOfBoundsException.
		Arrays.fill(this.underlying, position, position + lgth, (double) v);
	}

	@Override
	public void fillLong(int position, int lgth, long v) {
		Arrays.fill(this.underlying, position, position + lgth, (double) v);
	}

	@Override
	public void fillLong(long value) {
		Arrays.fill(this.underlying, (double) value);
	}

	@Override
	public void fillDouble(double value) {
		Arrays.fill(this.underlying, value);
	}

	@Override
	public void fillDouble(int position, int lgth, double v) {
		Arrays.fill(this.underlying, position, position + lgth, v);
	}

	@Override
	public void scale(int v) {
		int end = this.size();
		for (int i = 0; i < end; i++) {
			// Each element is multiplied in double arithmetic, so scaling by 0 turns NaN and
			// infinite elements into NaN rather than 0.
			this.underlying[i] *= (double) v;
		}
	}

	@Override
	public void scale(long v) {
		int end = this.size();
		for (int i = 0; i < end; i++) {
			this.underlying[i] *= (double) v;
		}
	}

	@Override
	public void scale(double v) {
		int length = this.size();
		for (int i = 0; i < length; ++i) {
			this.underlying[i] *= v;
		}
	}

	@Override
	public void scale(final int position, final int length, final int v) {
		int pos = position;
		// Touches exactly length elements starting at position; a zero or negative length changes
		// nothing, and no range check runs before the first write.
		for (int i = 0; i < length; ++i, ++pos) {
			this.underlying[pos] *= (double) v;
		}
	}

	@Override
	public void scale(final int position, final int length, final long v) {
		int pos = position;
		for (int i = 0; i < length; ++i, ++pos) {
			this.underlying[pos] *= (double) v;
		}
	}

	@Override
	public void scale(final int position, final int length, final double v) {
		int pos = position;
		for (int i = 0; i < length; ++i, ++pos) {
			this.underlying[pos] *= v;
		}
	}

	@Override
	public void translate(int v) {
		int end = this.size();
		for (int i = 0; i < end; i++) {
			this.underlying[i] += (double) v;
		}
	}

	@Override
	public void translate(long v) {
		int end = this.size();
		for (int i = 0; i < end; i++) {
			this.underlying[i] += (double) v;
		}
	}

	@Override
	public void translate(double v) {
		int length = this.size();
		for (int i = 0; i < length; ++i) {
			this.underlying[i] += v;
		}
	}

	@Override
	public void translate(final int position, final int length, final int v) {
		int pos = position;
		for (int i = 0; i < length; ++i, ++pos) {
			this.underlying[pos] += (double) v;
		}
	}

	@Override
	public void translate(final int position, final int length, final long v) {
		int pos = position;
		for (int i = 0; i < length; ++i, ++pos) {
			this.underlying[pos] += (double) v;
		}
	}

	@Override
	public void translate(final int position, final int length, final double v) {
		// Same loop shape as the range scale, with += in place of *=.
		int pos = position;
		for (int i = 0; i < length; ++i, ++pos) {
			this.underlying[pos] += v;
		}
	}

	@Override
	public int hashCode() {
		// Covers the whole array, so an empty vector hashes to 1, the loop's starting value.
		return this.hashCode(0, this.underlying.length);
	}

	@Override
	public int hashCode(final int position, final int length) {
		// Uses the same 31-based polynomial over doubleToLongBits as Arrays.hashCode(double[]).
		// This makes -0.0 and 0.0 hash differently, while all NaNs hash alike.
		int result = 1;
		int pos = position;
		for (int i = 0; i < length; ++i, ++pos) {
			final long bits = Double.doubleToLongBits(this.underlying[pos]);
			result = 31 * result + (int) (bits ^ (bits >>> 32));
		}

		// We omit component type from this hashcode.
		return result;
	}

	@Override
	public IRandomAccessVector subVector(int start, int length) {
		// A zero length returns an empty vector before checkIndex runs, so start is not validated
		// in that case.
		if (length == 0) {
			return EmptyVector.emptyVector(this.getComponentType());
		}

		this.checkIndex(start, length);

		// Any other length must pass checkIndex before the block vector is built over this vector.
		return new DoubleFixedBlockVector<>(this, start, length);
	}

	@Override
	public IPrimitiveIterator topK(int k) {
		// k is checked against this vector before the full-range scan; the range overload below
		// makes no such check.
		this.checkIndex(0, k);
		return this.topK(0, this.size(), k);
	}

	@Override
	public IPrimitiveIterator topK(int position, int length, int k) {
		// k of 0 returns an empty vector, and the cast throws ClassCastException unless that
		// object is also an IPrimitiveIterator.
		if (k == 0) {
			return (IPrimitiveIterator) EmptyVector.emptyVector(this.getComponentType());
		}

		return this.topKMinHeapDouble(position, length, k);
	}

	@Override
	public IPrimitiveIterator bottomK(int k) {
		this.checkIndex(0, k);
		return this.bottomK(0, this.size(), k);
	}

	@Override
	public IPrimitiveIterator bottomK(int position, int length, int k) {
		if (k == 0) {
			return (IPrimitiveIterator) EmptyVector.emptyVector(this.getComponentType());
		}

		return this.bottomKMaxHeapDouble(position, length, k);
	}

	@Override
	public void reverse() {
		QfsArrays.reverse(this.underlying);
	}

	@Override
	public IVector cloneOnHeap() {
		return new ArrayDoubleVector(this.toDoubleArray());
	}

	@Override
	public void transfer(final int position, final double[] dest) {
		int pos = position;
		for (int i = 0, length = dest.length; i < length; ++i, ++pos) {
			dest[i] = this.underlying[pos];
		}
	}

	protected MinHeapDouble topKMinHeapDouble(int position, int length, int k) {
		// The heap is sized for k; values are added freely until k are kept, after which an item
		// enters only if it beats peek(), with poll() making room first so the heap never exceeds
		// k entries.
		final MinHeapDouble heap = new MinHeapDouble(k);

		int end = position + length;
		for (int i = position; i < end; ++i) {
			int heapSize = heap.size();
			double item = this.underlying[i];
			// The comparison is strict, so a value equal to peek() does not displace it. For 4, 9,
			// 1, 7 with k = 2 and peek() giving the smallest kept value, the heap goes {4}, {4,
			// 9}, ignores 1, then drops 4 for 7 to end at {7, 9}.
			if (heapSize < k || item > heap.peek()) {
				if (heapSize == k) {
					heap.poll();
				}

				heap.add(item);
			}
		}

		return heap;
	}

	protected MinHeapDoubleWithIndices topKMinHeapWithIndicesDouble(int position, int length, int k) {
		final MinHeapDoubleWithIndices heap = new MinHeapDoubleWithIndices(k);

		int end = position + length;
		for (int i = position; i < end; ++i) {
			int heapSize = heap.size();
			double item = this.underlying[i];
			if (heapSize < k || item > heap.peek()) {
				if (heapSize == k) {
					heap.poll();
				}

				// Indices are stored relative to position, so index 0 means underlying[position].
				heap.add(item, i - position);
			}
		}

		return heap;
	}

	protected MaxHeapDouble bottomKMaxHeapDouble(int position, int length, int k) {
		final MaxHeapDouble heap = new MaxHeapDouble(k);

		int end = position + length;
		for (int i = position; i < end; ++i) {
			int heapSize = heap.size();
			double item = this.underlying[i];
			// Mirror of the top-k scan: once the heap is full, only an item strictly less than
			// peek() replaces it.
			if (heapSize < k || item < heap.peek()) {
				if (heapSize == k) {
					heap.poll();
				}

				heap.add(item);
			}
		}

		return heap;
	}

	protected MaxHeapDoubleWithIndices bottomKMaxHeapWithIndicesDouble(int position, int length, int k) {
		final MaxHeapDoubleWithIndices heap = new MaxHeapDoubleWithIndices(k);

		int end = position + length;
		for (int i = position; i < end; ++i) {
			int heapSize = heap.size();
			double item = this.underlying[i];
			if (heapSize < k || item < heap.peek()) {
				if (heapSize == k) {
					heap.poll();
				}

				heap.add(item, i - position);
			}
		}

		return heap;
	}

	@Override
	public int[] topKIndices(int position, int length, int k) {
		// k is validated against the vector size rather than against length; the returned indices
		// are relative to position, in the order left by heap.sort().
		this.checkIndex(0, k);

		MinHeapDoubleWithIndices heap = this.topKMinHeapWithIndicesDouble(position, length, k);
		heap.sort();

		return heap.getArrayIndices();
	}

	@Override
	public int[] bottomKIndices(int position, int length, int k) {
		this.checkIndex(0, k);

		MaxHeapDoubleWithIndices heap = this.bottomKMaxHeapWithIndicesDouble(position, length, k);
		heap.sort();

		return heap.getArrayIndices();
	}

	@Override
	public double average() {
		// Uses double division, so an empty vector divides by zero without an ArithmeticException.
		return this.sumDouble() / this.size();
	}

	@Override
	protected double squaredEuclideanNorm() {
		// The sum is kept in double, so large or many values lose precision and can overflow to
		// infinity before being widened to double.
		double sum = 0;
		for (int i = 0; i < this.size(); ++i) {
			final double value = this.readDouble(i);
			sum += value * value;
		}

		return sum;
	}

	@Override
	public double quantileDouble(double r) {
		return this.quantileDouble(0, this.size(), r);
	}

	@Override
	public double quantileDouble(int position, int length, double r) {
		// Accepts r in the half-open range (0, 1]; r = 1 passes the check, while 0, negatives and
		// values above 1 throw.
		if (r <= 0 || r > 1) {
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1."); //$NON-NLS-1$
		}

		// At or above 0.5 the value is taken from the top: with a rank of 8 in a range of 10, the
		// top heap keeps 10 - 8 + 1 = 3 values and its peek is returned. Below 0.5 a bottom heap
		// of rank values is used instead.
		if (r >= 0.5) {
			return this.topKMinHeapDouble(position, length, length - this.nearestRank(length, r) + 1).peek();
		} else {
			return this.bottomKMaxHeapDouble(position, length, this.nearestRank(length, r)).peek();
		}
	}

	@Override
	public int quantileIndex(int position, int length, double r) {
		if (r <= 0 || r > 1) {
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1."); //$NON-NLS-1$
		}

		if (r >= 0.5) {
			// Same split as quantileDouble, but peekIndex returns the position relative to the
			// start of the range, because the heap stores i - position.
			return this.topKMinHeapWithIndicesDouble(position, length, length - this.nearestRank(length, r) + 1).peekIndex();
		} else {
			return this.bottomKMaxHeapWithIndicesDouble(position, length, this.nearestRank(length, r)).peekIndex();
		}
	}

	/**
	 * Registration runs during class initialisation, and the id it returns is what getBindingId
	 * reports.
	 */
	private static final int BINDING_ID = VectorBindings.addVectorClass(ArrayDoubleVector.class);

	@Override
	public int getBindingId() {
		return BINDING_ID;
	}

	/**
	 * Empty class whose Class object is registered only to obtain the separate id served by
	 * getBlockBindingId.
	 */
	public static class ArrayDoubleVectorBlock { }

	private static final int BLOCK_BINDING_ID = VectorBindings.addVectorClass(ArrayDoubleVectorBlock.class);

	@Override
	public int getBlockBindingId() {
		return BLOCK_BINDING_ID;
	}

	@Override
	protected long getArrayFootPrint() {
		// The estimate depends only on the element type and the array length, not on the stored
		// values.
		return AMemoryStatistic.arrayHeapFootPrint(double.class, this.underlying.length);
	}

}
