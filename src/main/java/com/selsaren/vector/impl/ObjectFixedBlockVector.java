package com.selsaren.vector.impl;

import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayObjectVector;

/**
 * A view over a range of a block of objects.
 *
 * @param <B> the type of the block
 */
public class ObjectFixedBlockVector<B extends IBlock> extends AFixedBlockVector<B> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a view over length objects of the block from the given position.
	 *
	 * @param block the block
	 * @param position the first position in the block
	 * @param length the number of objects
	 */
	public ObjectFixedBlockVector(final B block, final int position, final int length) {
		super(block, position, length);
	}

	/**
	 * Objects have no order.
	 */
	@Override
	public ITransientVector sort() {
		throw new UnsupportedOperationException("This operation is not supported on Object vectors.");
	}

	@Override
	public Object read(final int index) {
		checkIndex(index);
		// Position is added only after the index check, so reads stay inside this view's range of
		// the block.
		return getBlock().read(this.position + index);
	}

	@Override
	public boolean isNull(final int index) {
		// A stored null counts as missing. The same bounds check as read applies.
		return read(index) == null;
	}

	@Override
	public void write(final int index, final Object value) {
		checkIndex(index);
		// Stores any object, null included, with no type check.
		getBlock().write(this.position + index, value);
	}

	@Override
	protected ObjectFixedBlockVector<B> createVector(final B block, final int position, final int length) {
		return new ObjectFixedBlockVector<>(block, position, length);
	}

	/**
	 * Objects have no average.
	 */
	@Override
	public double average() {
		throw new UnsupportedOperationException("This method is not implemented for the vector " + getClass().getName());
	}

	/**
	 * Objects have no distance.
	 */
	@Override
	protected double squaredEuclideanDistance(final B block, final int offset) {
		throw new UnsupportedOperationException("This method is not implemented for the vector " + getClass().getName());
	}

	@Override
	public IVector cloneOnHeap() {
		// Fencing is flagged before the objects are gathered into a heap vector.
		ActiveCollector.needsFencing(true);
		return new ArrayObjectVector(toArray());
	}

}
