/*
 * A vector that is a fixed window of length elements starting at position inside one block. Each
 * read, write, bulk copy, fill and arithmetic call is shifted by position and forwarded to the
 * block, which does the work on that range. Block, position and length are final, so the window
 * never moves, which is why collect and the reference counting calls do nothing. Most block
 * accesses go through getBlock, which first calls ActiveCollector.needsFencing, and a fence from
 * ActiveCollector is taken at construction. Subclasses supply createVector for sub-vectors and
 * squaredEuclideanDistance for variance.
 */
package com.selsaren.vector.impl;

import com.selsaren.index.impl.Bits;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IRandomAccessVector;

import java.io.ObjectStreamException;

/**
 * Abstract class for a vector that doesn't move in memory.
 *
 *
 */
public abstract class AFixedBlockVector<B extends IBlock> extends AVector implements IBlockVector<B>, IRandomAccessVector {

	private static final long serialVersionUID = 1L;

	/** The block in which the vector is stored */
	protected final B block;

	/** The length of the vector */
	protected final int length;

	/** The position of the data of the beginning of the vector in the store */
	protected final int position;

	/** Fence kept on the vector as the underlying block doesn't move. */
	protected final transient Object fence;

	/**
	 *
	 * Creates a {@link AFixedBlockVector}.
	 *
	 * @param position the position of the data of the beginning of the vector in the store
	 * @param block the block in which the vector is stored
	 * @param length the length of the vector
	 *
	 */
	protected AFixedBlockVector(B block, int position, int length) {
		// The fence is held for the vector's whole life. It is transient, so it is not written
		// when serializing; writeReplace sends a heap copy instead.
		this.fence = ActiveCollector.INSTANCE.acquireFence();
		this.block = block;
		this.length = length;
		this.position = position;
	}

	/**
	 * Nothing to collect, because the data stays where it was allocated in the block.
	 */
	@Override
	public void collect() {
	}

	@Override
	public long getPosition() {
		// Identifies the data by block id and offset, packed into one long through Bits.pack.
		// Since the fields are final, the volatile variant returns the same value.
		return Bits.pack(this.block.getId(), this.position);
	}

	@Override
	public long getPositionVolatile() {
		return getPosition();
	}

	/**
	 * Reference counting is a no-op for this vector; the only thing it holds is the fence taken at
	 * construction.
	 */
	@Override
	public void acquireReference() {
	}

	@Override
	public void releaseReference() {
	}

	@Override
	public B getBlock() {
		// Each access through this getter calls ActiveCollector.needsFencing(true) before handing
		// out the block.
		ActiveCollector.needsFencing(true);
		return this.block;
	}

	@Override
	public B getBlockVolatile() {
		ActiveCollector.needsFencing(true);
		return getBlock();
	}

	@Override
	public int size() {
		return this.length;
	}

	@Override
	public int getComponentType() {
		return this.block.getComponentType();
	}

	@Override
	public int getBindingId() {
		return this.block.getBlockBindingId();
	}

	@Override
	public Object read(final int index) {
		// Indexes are relative to the vector, so with position 100, index 3 reads block slot 103.
		// checkIndex is applied to the relative index before the offset is added.
		this.checkIndex(index);
		final B block = getBlock();
		return block.read(this.position + index);
	}

	@Override
	public double readDouble(final int index) {
		this.checkIndex(index);
		final B block = getBlock();
		return block.readDouble(this.position + index);
	}

	@Override
	public float readFloat(final int index) {
		this.checkIndex(index);
		final B block = getBlock();
		return block.readFloat(this.position + index);
	}

	@Override
	public long readLong(final int index) {
		this.checkIndex(index);
		final B block = getBlock();
		return block.readLong(this.position + index);
	}

	@Override
	public int readInt(final int index) {
		this.checkIndex(index);
		final B block = getBlock();
		return block.readInt(this.position + index);
	}

	@Override
	public void write(final int index, Object value) {
		// Writes go to the shared block, so they are seen by any vector whose window covers the
		// same slots, such as a sub-vector of this one.
		this.checkIndex(index);
		final B block = getBlock();
		 block.write(this.position + index, value);
	}

	@Override
	public void writeDouble(final int index, double value) {
		this.checkIndex(index);
		final B block = getBlock();
		block.writeDouble(this.position + index, value);
	}

	@Override
	public void writeFloat(final int index, float value) {
		this.checkIndex(index);
		final B block = getBlock();
		block.writeFloat(this.position + index, value);
	}

	@Override
	public void writeLong(final int index, long value) {
		this.checkIndex(index);
		final B block = getBlock();
		block.writeLong(this.position + index, value);
	}

	@Override
	public void writeInt(final int index, int value) {
		this.checkIndex(index);
		final B block = getBlock();
		block.writeInt(this.position + index, value);
	}


	@Override
	public void copyTo(double[] dst) {
		// The range starting at 0 with length dst.length is passed to checkIndex before the block
		// copies elements starting at position into dst.
		checkIndex(0, dst.length);
		final B block = getBlock();
		block.transfer(this.position, dst);
	}

	@Override
	public void copyTo(float[] dst) {
		checkIndex(0, dst.length);
		final B block = getBlock();
		 block.transfer(this.position, dst);
	}

	@Override
	public void copyTo(long[] dst) {
		checkIndex(0, dst.length);
		final B block = getBlock();
		 block.transfer(this.position, dst);
	}

	@Override
	public void copyTo(int[] dst) {
		checkIndex(0, dst.length);
		final B block = getBlock();
		block.transfer(this.position, dst);
	}

	@Override
	public void copyFrom(double[] src) {
		// As with copyTo, the source length is range-checked before the block writes the array
		// starting at position.
		checkIndex(0, src.length);
		 final B block = this.block;
		 block.write(this.position, src);
	}

	@Override
	public void copyFrom(float[] src) {
		checkIndex(0, src.length);
		final B block = getBlock();
		block.write(this.position, src);
	}

	@Override
	public void copyFrom(long[] src) {
		checkIndex(0, src.length);
		final B block = getBlock();
		block.write(this.position, src);
	}

	@Override
	public void copyFrom(int[] src) {
		checkIndex(0, src.length);
		final B block = getBlock();
		block.write(this.position, src);
	}

	@Override
	public void fillDouble(final double v) {
		// A fill covers the whole window, from position up to position + length. There is no index
		// check, since that range is the vector's own.
		final B block = getBlock();
		block.fillDouble(this.position, this.length, v);
	}

	@Override
	public void fillFloat(final float v) {
		final B block = getBlock();
		block.fillFloat(this.position, this.length, v);
	}

	@Override
	public void fillLong(final long v) {
		final B block = getBlock();
		block.fillLong(this.position, this.length, v);
	}

	@Override
	public void fillInt(final int v) {
		final B block = getBlock();
		block.fillInt(this.position, this.length, v);
	}


	@Override
	public void scale(final double v) {
		// The block applies the operation in place over the window's range, so the values stored
		// in the block change.
		ActiveCollector.needsFencing(true);
		final B block = getBlock();
		block.scale(this.position, this.length, v);
	}

	@Override
	public void scale(final float v) {
		ActiveCollector.needsFencing(true);
		final B block = getBlock();
		block.scale(this.position, this.length, v);
	}

	@Override
	public void scale(final long v) {
		ActiveCollector.needsFencing(true);
		final B block = getBlock();
		block.scale(this.position, this.length, v);
	}

	@Override
	public void scale(final int v) {
		ActiveCollector.needsFencing(true);
		final B block = getBlock();
		block.scale(this.position, this.length, v);
	}

	@Override
	public void divide(final long v) {
		ActiveCollector.needsFencing(true);
		final B block = getBlock();
		block.divide(this.position, this.length, v);
	}

	@Override
	public void divide(final int v) {
		ActiveCollector.needsFencing(true);
		final B block = getBlock();
		block.divide(this.position, this.length, v);
	}

	@Override
	public void translate(final double v) {
		ActiveCollector.needsFencing(true);
		final B block = getBlock();
		block.translate(this.position, this.length, v);
	}

	@Override
	public void translate(final float v) {
		ActiveCollector.needsFencing(true);
		final B block = getBlock();
		block.translate(this.position, this.length, v);
	}

	@Override
	public void translate(final long v) {
		ActiveCollector.needsFencing(true);
		final B block = getBlock();
		block.translate(this.position, this.length, v);
	}

	@Override
	public void translate(final int v) {
		ActiveCollector.needsFencing(true);
		final B block = getBlock();
		block.translate(this.position, this.length, v);
	}

	@Override
	public IPrimitiveIterator topK(final int k) {
		ActiveCollector.needsFencing(true);
		// A k of 0 returns the empty vector of the component type, cast to IPrimitiveIterator.
		// Otherwise checkIndex(k - 1) tests k against the window before the block ranks its
		// values.
		if (k == 0) {
			return (IPrimitiveIterator) EmptyVector.emptyVector(getComponentType());
		}
		checkIndex(k - 1);
		final B block = getBlock();
		return block.topK(this.position, this.length, k);
	}

	@Override
	public IPrimitiveIterator bottomK(final int k) {
		ActiveCollector.needsFencing(true);
		if (k == 0) {
			return (IPrimitiveIterator) EmptyVector.emptyVector(getComponentType());
		}
		checkIndex(k - 1);
		final B block = getBlock();
		return block.bottomK(this.position, this.length, k);
	}

	@Override
	public int[] topKIndices(final int k) {
		ActiveCollector.needsFencing(true);
		if (k == 0) {
			// A k of 0 gives an empty array without touching the block; any other k goes to the
			// block unchecked.
			return new int[0];
		}

		final B block = getBlock();
		return block.topKIndices(this.position, this.length, k);
	}

	@Override
	public int[] bottomKIndices(final int k) {
		ActiveCollector.needsFencing(true);
		if (k == 0) {
			return new int[0];
		}

		final B block = getBlock();
		return block.bottomKIndices(this.position, this.length, k);
	}

	@Override
	public IRandomAccessVector subVector(final int start, final int length) {
		ActiveCollector.needsFencing(true);
		// A zero length returns an empty vector without a range check. Otherwise the new vector
		// reuses this block with no copy: position 100 and subVector(2, 3) give a vector at block
		// offset 102 of length 3.
		if (length == 0) {
			return EmptyVector.emptyVector(getComponentType());
		}

		checkIndex(start, length);
		final B block = getBlock();
		return createVector(block, this.position + start, length);
	}

	@Override
	public IRandomAccessVector toRandomAccessVector() {
		// Already random access, so no conversion is needed.
		return this;
	}

	@Override
	public int hashCode() {
		ActiveCollector.needsFencing(true);
		final B block = getBlock();
		// Hashing is done by the block over the window's range.
		return block.hashCode(this.position, this.length);
	}

	protected abstract AFixedBlockVector<B> createVector(final B block, final int position, final int length);

	@Override
	public double sumDouble() {
		ActiveCollector.needsFencing(true);
		final B block = getBlock();
		// Each sum accumulates in its read type. sumInt and sumLong wrap around on overflow, as
		// Java integer arithmetic does, and sumFloat keeps only float precision.
		double sum = 0d;
		for (int i = 0; i < this.length; i++) {
			sum += block.readDouble(this.position + i);
		}
		return sum;
	}

	@Override
	public float sumFloat() {
		ActiveCollector.needsFencing(true);
		final B block = getBlock();
		float sum = 0F;
		for (int i = 0; i < this.length; i++) {
			sum += block.readFloat(this.position + i);
		}
		return sum;
	}

	@Override
	public long sumLong() {
		ActiveCollector.needsFencing(true);
		final B block = getBlock();
		long sum = 0L;
		for (int i = 0; i < this.length; i++) {
			sum += block.readLong(this.position + i);
		}
		return sum;
	}

	@Override
	public int sumInt() {
		ActiveCollector.needsFencing(true);
		final B block = getBlock();
		int sum = 0;
		for (int i = 0; i < this.length; i++) {
			sum += block.readInt(this.position + i);
		}
		return sum;
	}

	@Override
	public double variance() {
		ActiveCollector.needsFencing(true);
		final B block = getBlock();
		// Computes the mean of squares minus the squared mean. If squaredEuclideanDistance returns
		// the sum of squares, the values 1, 2 and 3 give 14 / 3 - 2 * 2, about 0.667.
		final double average = average();

		return (squaredEuclideanDistance(block, this.position) / this.length) - average * average;
	}

	/**
	 * Subclass hook that receives the block and this vector's start offset; variance divides its
	 * result by length.
	 */
	protected abstract double squaredEuclideanDistance(final B block, final int offset);

	@Override
	public double quantileDouble(final double r) {
		ActiveCollector.needsFencing(true);
		final B block = getBlock();
		// Quantiles are computed by the block over the window's range, with r passed through
		// unchanged.
		return block.quantileDouble(this.position, this.length, r);
	}

	@Override
	public float quantileFloat(final double r) {
		ActiveCollector.needsFencing(true);
		final B block = getBlock();
		return block.quantileFloat(this.position, this.length, r);
	}

	@Override
	public long quantileLong(final double r) {
		ActiveCollector.needsFencing(true);
		final B block = getBlock();
		return block.quantileLong(this.position, this.length, r);
	}

	@Override
	public int quantileInt(final double r) {
		ActiveCollector.needsFencing(true);
		final B block = getBlock();
		return block.quantileInt(this.position, this.length, r);
	}

	@Override
	public int quantileIndex(final double r) {
		ActiveCollector.needsFencing(true);
		final B block = getBlock();
		return block.quantileIndex(this.position, this.length, r);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Reports this vector's own off-heap footprint for length elements of its component type,
		// with the whole block's statistic attached as a child.
		return new DefaultMemoryStatistic.Builder().withCreatorClasses(this.getClass())
				.withAttribute("vectorOffHeapFootPrint", AMemoryStatistic.arrayDirectFootPrint(getComponentType(), this.length))
				.withChild(this.block.getMemoryStatistic()).build();
	}

	/**
	 * Java serialization hook: the stream receives the heap copy from cloneOnHeap instead of this
	 * block-backed vector, so neither the block nor the fence is serialized.
	 */
	protected Object writeReplace() throws ObjectStreamException {
		return this.cloneOnHeap();
	}

}
