/*
 * Wraps a caller-supplied int[] as a mutable vector; reads return the stored int or widen it to
 * float or double, and updates use Java int arithmetic, so sums and products wrap on overflow and
 * divisions truncate toward zero. Bulk operations loop over the array with few checks, so
 * out-of-range positions show up as array exceptions. Top-k, bottom-k and quantile queries share
 * one pattern: a single scan of the range feeds a heap capped at k entries, and the answer is the
 * heap itself, its sorted range-relative indices, or its peek. Binding ids are registered with
 * VectorBindings at class initialisation.
 */
package com.selsaren.vector.array.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.impl.VectorsAllocationSettings;
import com.selsaren.heap.impl.MaxHeapInteger;
import com.selsaren.heap.impl.MaxHeapIntegerWithIndices;
import com.selsaren.heap.impl.MinHeapInteger;
import com.selsaren.heap.impl.MinHeapIntegerWithIndices;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.vector.IRandomAccessVector;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.binding.impl.VectorBindings;
import com.selsaren.vector.impl.EmptyVector;
import com.selsaren.vector.impl.IntegerFixedBlockVector;

import java.util.Arrays;
import java.util.Objects;

/**
 * The name underlying is short for "underlying Java array".
 */
public class ArrayIntegerVector extends AArrayVector {

	private static final long serialVersionUID = 5110L;

	/**
	 * Static settings shared by every instance; getComponentType reads its component type from
	 * here.
	 */
	protected static final IAllocationSettings ALLOCATION_SETTINGS = VectorsAllocationSettings.createInt(-1);

	protected final int[] underlying;

	public ArrayIntegerVector(final int[] underlying) {
		// Keeps a reference to the caller's array rather than a copy; a null array fails at once
		// with NullPointerException.
		this.underlying = Objects.requireNonNull(underlying, "Null value cannot be wrapped.");
	}

	public static ArrayIntegerVector of(final int... values) {
		return new ArrayIntegerVector(values);
	}

	public int[] getUnderlying() {
		// Returns the backing array itself; changes made through it bypass this vector's methods
		// but show in every later read.
		return this.underlying;
	}

	@Override
	public ITransientVector sort() {
		// The sort runs on the array returned by toIntArray, and the result is wrapped in a new
		// vector; sortInPlace below reorders underlying instead.
		final int[] a = this.toIntArray();
		Arrays.sort(a);
		return new ArrayIntegerVector(a);
	}

	@Override
	public void sortInPlace() {
		Arrays.sort(this.underlying);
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
	public Integer read(final int index) {
		// Autoboxes on every call; readInt returns the same value as a primitive.
		return this.readInt(index);
	}

	@Override
	public int readInt(final int index) {
		return this.underlying[index];
	}

	@Override
	public float readFloat(final int index) {
		// Widening an int to float can lose precision once the magnitude passes 2^24.
		return this.underlying[index];
	}

	@Override
	public double readDouble(final int index) {
		return this.underlying[index];
	}

	@Override
	public boolean isNull(final int position) {
		// A primitive int array cannot hold null, so no position is ever null.
		return false;
	}

	@Override
	public void write(final int position, final int[] src) {
		// Writes src into position through position + src.length - 1; running past the end throws
		// ArrayIndexOutOfBoundsException after the in-range part has been written.
		final int length = src.length;
		final int end = position + length;
		for (int i = position, j = 0; i < end; i++, j++) {
			this.underlying[i] = src[j];
		}
	}

	/*
	 * MODIFICATION
	 */

	@Override
	public void write(final int index, final Object value) {
		if (value instanceof Number) {
			// intValue narrows other Number types, so a Double 2.9 is stored as 2 and a Long
			// outside int range keeps only its low 32 bits; non-Numbers and null are ignored.
			this.writeInt(index, ((Number) value).intValue());
		}
	}

	@Override
	public void writeInt(final int index, final int value) {
		this.underlying[index] = value;
	}

	@Override
	public void addInt(final int index, final int value) {
		// int addition wraps, so adding 1 at Integer.MAX_VALUE stores Integer.MIN_VALUE.
		this.underlying[index] += value;
	}

	@Override
	public void copyTo(final int[] dst) {
		// Copies dst.length ints from index 0; a dst longer than the vector makes System.arraycopy
		// throw before anything is copied.
		System.arraycopy(this.underlying, 0, dst, 0, dst.length);
	}

	@Override
	public void copyTo(final float[] dst) {
		final int length = dst.length;
		for (int index = 0; index < length; index++) {
			// Loops instead of using System.arraycopy because each int must be converted to float,
			// which arraycopy does not do.
			dst[index] = this.underlying[index];
		}
	}

	@Override
	public void copyTo(final double[] dst) {
		final int length = dst.length;
		for (int index = 0; index < length; index++) {
			dst[index] = this.underlying[index];
		}
	}

	@Override
	public void copyFrom(final int[] src) {
		final int length = src.length;
		// A src longer than the vector fills every slot and then throws
		// ArrayIndexOutOfBoundsException.
		for (int index = 0; index < length; index++) {
			this.underlying[index] = src[index];
		}
	}

	@Override
	public void fillInt(final int value) {
		Arrays.fill(this.underlying, value);
	}

	@Override
	public void fillInt(final int position, final int lgth, final int v) {
		// Arrays.fill checks the range first: a negative lgth throws IllegalArgumentException and
		// an end past size throws ArrayIndexOutOfBoundsException, both before any write.
		Arrays.fill(this.underlying, position, position + lgth, v);
	}

	@Override
	public void scale(final int v) {
		for (int i = 0, end = this.size(); i < end; i++) {
			// Multiplication wraps on int overflow without any error.
			this.underlying[i] *= v;
		}
	}

	@Override
	public void scale(final int position, final int length, final int v) {
		for (int i = 0, index = position; i < length; i++, index++) {
			// No range check: the loop writes length elements from position and throws at the
			// first index past the end.
			this.underlying[index] *= v;
		}
	}

	@Override
	public void divide(final int v) {
		// The whole-vector form rejects 0 before any element changes.
		if (v == 0) {
			throw new IllegalArgumentException("Can't divide vector by 0");
		}
		for (int i = 0, end = this.size(); i < end; i++) {
			// int division truncates toward zero, so -7 divided by 2 stores -3.
			this.underlying[i] /= v;
		}
	}

	@Override
	public void divide(final int position, final int length, final int v) {
		// The range form has no zero check, so a zero divisor throws ArithmeticException at the
		// first element while it is still unchanged; with length 0 nothing happens.
		for (int i = 0, index = position; i < length; i++, index++) {
			this.underlying[index] /= v;
		}
	}

	@Override
	public void translate(final int v) {
		for (int i = 0, end = this.size(); i < end; i++) {
			// Wraps on overflow like addInt.
			this.underlying[i] += v;
		}
	}

	@Override
	public void translate(final int position, final int length, final int v) {
		for (int i = 0, index = position; i < length; i++, index++) {
			this.underlying[index] += v;
		}
	}

	/*
	 * AGGREGATION
	 */

	/** @see Arrays#hashCode(int[]) */
	@Override
	public int hashCode() {
		// Hashes the whole array; an empty vector gives 1.
		return this.hashCode(0, this.underlying.length);
	}

	@Override
	public int hashCode(final int position, final int length) {
		int result = 1;
		for (int i = 0, index = position; i < length; i++, index++) {
			final int bits = this.underlying[index];
			// Combines each element exactly as Arrays.hashCode(int[]) does, so a
			// full-range hash equals Arrays.hashCode(underlying).
			result = 31 * result + bits;
		}
		return result;
	}

	/*
	 * OPERATION
	 */

	@Override
	public IRandomAccessVector subVector(final int start, final int length) {
		// Zero length returns an empty vector without validating start.
		if (length == 0) {
			return EmptyVector.emptyVector(this.getComponentType());
		} else {
			this.checkIndex(start, length);
			return new IntegerFixedBlockVector<>(this, start, length);
		}
	}

	@Override
	public IPrimitiveIterator topK(final int k) {
		// k is checked against this vector before the full-range scan.
		this.checkIndex(0, k);
		return this.topK(0, this.size(), k);
	}

	@Override
	public IPrimitiveIterator topK(final int position, final int length, final int k) {
		// k of 0 short-circuits to an empty vector cast to IPrimitiveIterator.
		if (k == 0) {
			return (IPrimitiveIterator) EmptyVector.emptyVector(this.getComponentType());
		} else {
			return this.topKMinHeapInteger(position, length, k);
		}
	}

	@Override
	public IPrimitiveIterator bottomK(final int k) {
		this.checkIndex(0, k);
		return this.bottomK(0, this.size(), k);
	}

	@Override
	public IPrimitiveIterator bottomK(final int position, final int length, final int k) {
		if (k == 0) {
			return (IPrimitiveIterator) EmptyVector.emptyVector(this.getComponentType());
		} else {
			return this.bottomKMaxHeapInteger(position, length, k);
		}
	}

	@Override
	public void reverse() {
		QfsArrays.reverse(this.underlying);
	}

	@Override
	public IVector cloneOnHeap() {
		return new ArrayIntegerVector(this.toIntArray());
	}

	@Override
	public void transfer(final int position, final int[] dest) {
		final int length = dest.length;
		// Reads dest.length values starting at position into dest from index 0.
		for (int i = 0, index = position; i < length; i++, index++) {
			dest[i] = this.underlying[index];
		}
	}

	@Override
	public void transfer(final int position, final float[] dest) {
		final int length = dest.length;
		for (int i = 0, index = position; i < length; i++, index++) {
			dest[i] = this.underlying[index];
		}
	}

	@Override
	public void transfer(final int position, final double[] dest) {
		final int length = dest.length;
		for (int i = 0, index = position; i < length; i++, index++) {
			dest[i] = this.underlying[index];
		}
	}

	/*
	 * CUSTOM
	 */

	protected MinHeapInteger topKMinHeapInteger(final int position, final int length, final int k) {
		// Values are added freely until the heap holds k, then an item enters only if strictly
		// greater than peek(), after a poll() makes room. For 3, 8, 8, 5 with k = 2 and peek()
		// giving the smallest kept value, 3 is dropped for the second 8, 5 is rejected, and the
		// heap ends as {8, 8}, so duplicates can fill several slots.
		final MinHeapInteger h = new MinHeapInteger(k);
		final int end = position + length;
		for (int i = position; i < end; i++) {
			final int s = h.size();
			final int item = this.underlying[i];
			if (s < k || item > h.peek()) {
				if (s == k) {
					h.poll();
				}
				h.add(item);
			}
		}
		return h;
	}

	protected MinHeapIntegerWithIndices topKMinHeapWithIndicesInteger(final int position, final int length, final int k) {
		final MinHeapIntegerWithIndices h = new MinHeapIntegerWithIndices(k);
		final int end = position + length;
		for (int i = position; i < end; i++) {
			final int s = h.size();
			final int item = this.underlying[i];
			if (s < k || item > h.peek()) {
				if (s == k) {
					h.poll();
				}
				// The stored index is relative to position, not to the start of underlying.
				h.add(item, i - position);
			}
		}
		return h;
	}

	protected MaxHeapInteger bottomKMaxHeapInteger(final int position, final int length, final int k) {
		final MaxHeapInteger h = new MaxHeapInteger(k);
		final int end = position + length;
		for (int i = position; i < end; i++) {
			final int s = h.size();
			final int item = this.underlying[i];
			// Bottom-k mirror: after the heap fills, an item enters only when it is strictly less
			// than peek().
			if (s < k || item < h.peek()) {
				if (s == k) {
					h.poll();
				}
				h.add(item);
			}
		}
		return h;
	}

	protected MaxHeapIntegerWithIndices bottomKMaxHeapWithIndicesInteger(final int position, final int length, final int k) {
		final MaxHeapIntegerWithIndices h = new MaxHeapIntegerWithIndices(k);
		final int end = position + length;
		for (int i = position; i < end; i++) {
			final int s = h.size();
			final int item = this.underlying[i];
			if (s < k || item < h.peek()) {
				if (s == k) {
					h.poll();
				}
				h.add(item, i - position);
			}
		}
		return h;
	}

	@Override
	public int[] topKIndices(final int position, final int length, final int k) {
		// k is checked against size() rather than against length, and unlike topK no k == 0
		// shortcut is taken here.
		this.checkIndex(0, k);
		final MinHeapIntegerWithIndices h = this.topKMinHeapWithIndicesInteger(position, length, k);
		h.sort();
		return h.getArrayIndices();
	}

	@Override
	public int[] bottomKIndices(final int position, final int length, final int k) {
		this.checkIndex(0, k);
		final MaxHeapIntegerWithIndices h = this.bottomKMaxHeapWithIndicesInteger(position, length, k);
		h.sort();
		return h.getArrayIndices();
	}

	@Override
	public double average() {
		// The cast makes the division floating point, so a sum of 7 over 2 values gives 3.5, and
		// an empty vector divides by zero in double arithmetic instead of throwing.
		return (double) this.sumInt() / this.size();
	}

	@Override
	protected double squaredEuclideanNorm() {
		double s = 0;
		for (int i = 0; i < this.size(); i++) {
			final int a = this.readInt(i);
			// Both the squares and their sum are computed in double arithmetic, so they do not
			// wrap.
			s += (double) a * a;
		}
		return s;
	}

	@Override
	public int quantileInt(final double r) {
		return this.quantileInt(0, this.size(), r);
	}

	@Override
	public int quantileInt(final int position, final int length, final double r) {
		// r must lie in (0, 1]; r = 1 is accepted.
		if (r <= 0 || r > 1)
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		if (r >= 0.5D) {
			// With a nearest rank of 3 in a range of 4, the top path keeps 4 - 3 + 1 = 2 values
			// and returns the heap's peek.
			return this.topKMinHeapInteger(position, length, length - this.nearestRank(length, r) + 1).peek();
		} else {
			return this.bottomKMaxHeapInteger(position, length, this.nearestRank(length, r)).peek();
		}
	}

	@Override
	public float quantileFloat(final double r) {
		// The float and double quantiles reuse the int selection and widen its int result, so no
		// interpolation between two values is done.
		return this.quantileInt(r);
	}

	@Override
	public float quantileFloat(final int position, final int length, final double r) {
		return this.quantileInt(position, length, r);
	}

	@Override
	public double quantileDouble(final double r) {
		return this.quantileInt(r);
	}

	@Override
	public double quantileDouble(final int position, final int length, final double r) {
		return this.quantileInt(position, length, r);
	}

	@Override
	public int quantileIndex(final int position, final int length, final double r) {
		if (r <= 0 || r > 1)
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		if (r >= 0.5D) {
			// Returns the index of the quantile value relative to position, picked with the same
			// heap choice as quantileInt.
			return this.topKMinHeapWithIndicesInteger(position, length, length - this.nearestRank(length, r) + 1).peekIndex();
		} else {
			return this.bottomKMaxHeapWithIndicesInteger(position, length, this.nearestRank(length, r)).peekIndex();
		}
	}

	/*
	 * BINDING
	 */

	private static final int BINDING_ID = VectorBindings.addVectorClass(ArrayIntegerVector.class);

	@Override
	public int getBindingId() {
		// BINDING_ID is assigned by VectorBindings.addVectorClass when the class initialises, and
		// this method only returns it.
		return BINDING_ID;
	}

	/**
	 * Empty class registered only so that its Class object yields the separate id returned by
	 * getBlockBindingId.
	 */
	public static class ArrayIntegerVectorBlock {
	}

	private static final int BLOCK_BINDING_ID = VectorBindings.addVectorClass(ArrayIntegerVectorBlock.class);

	@Override
	public int getBlockBindingId() {
		return BLOCK_BINDING_ID;
	}

	@Override
	protected long getArrayFootPrint() {
		// The estimate depends only on the int element type and the array length.
		return AMemoryStatistic.arrayHeapFootPrint(int.class, this.underlying.length);
	}

}
