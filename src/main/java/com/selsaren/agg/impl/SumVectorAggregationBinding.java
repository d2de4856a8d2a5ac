package com.selsaren.agg.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.vector.IVector;

/**
 * Sums vectors component by component. The first vector aggregated at a position is kept as it is, read-only; it is
 * only copied once another vector is added to it.
 * <p>
 * Subclasses change what is summed through {@link #sourceToAggregate(IVector)}, {@link #plus(IVector, IVector)} and
 * {@link #minus(IVector, IVector)}.
 */
public class SumVectorAggregationBinding extends AVectorAggregationBinding {

	/**
	 * @param input the column of the vectors to aggregate
	 * @param output the column of the aggregates
	 */
	public SumVectorAggregationBinding(final IArrayReader input, final IArrayWriter output) {
		super(input, output);
	}

	/**
	 * @param from a vector to aggregate
	 * @return the aggregate made of that vector alone
	 */
	protected IVector sourceToAggregate(final IVector from) {
		return from;
	}

	/**
	 * @param from a vector to remove
	 * @param to the aggregate it is removed from
	 * @return true if the aggregate is made of that vector alone
	 */
	protected boolean selfDisaggregate(final IVector from, final IVector to) {
		// Identity, not equality: this holds only while the aggregate is still the very object
		// stored for this vector alone. Once another vector was added, the aggregate is a
		// different object and the vector is subtracted instead.
		return from == to;
	}

	/**
	 * Adds a vector to an aggregate.
	 *
	 * @param from the vector to add
	 * @param to the writable aggregate
	 */
	protected void plus(final IVector from, final IVector to) {
		to.plus(from);
	}

	/**
	 * Removes a vector from an aggregate.
	 *
	 * @param from the vector to remove
	 * @param to the writable aggregate
	 */
	protected void minus(final IVector from, final IVector to) {
		to.minus(from);
	}

	@Override
	protected void doCopy(final int inPosition, final int outPosition) {
		writeReadOnlyAggregate(outPosition, sourceToAggregate(readInput(inPosition)));
	}

	@Override
	protected void doAggregate(final int inPosition, final int outPosition) {
		final IVector from = readInput(inPosition);
		if (from == null) {
			return;
		}
		// An empty position takes the vector as it is, read-only, so a position with a single
		// contributor needs no copy.
		if (readReadOnlyAggregate(outPosition) == null) {
			writeReadOnlyAggregate(outPosition, sourceToAggregate(from));
		} else {
			final IVector aggregate = readWritableAggregate(outPosition);
			plus(from, aggregate);
			// The writable aggregate is written back because it may be a copy of the read-only
			// one, not the stored object.
			writeWritableAggregate(outPosition, aggregate);
		}
	}

	@Override
	protected void doDisaggregate(final int inPosition, final int outPosition) {
		final IVector from = readInput(inPosition);
		final IVector current = readReadOnlyAggregate(outPosition);
		// A null vector contributed nothing, and an empty position has nothing to remove.
		if (from == null || current == null) {
			return;
		}
		// Removing the only contributor clears the position instead of leaving a zero vector
		// behind.
		if (selfDisaggregate(from, current)) {
			removeAggregate(outPosition);
		} else {
			final IVector aggregate = readWritableAggregate(outPosition);
			minus(from, aggregate);
			writeWritableAggregate(outPosition, aggregate);
		}
	}

}
