package com.selsaren.agg.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.vector.IVector;

/**
 * @deprecated Old API for aggregation with vector.
 */
@Deprecated(since = "6.0.0", forRemoval = true)
@DeprecatedApi(
		forRemoval = "6.1.0",
		rationale = "Remove redundant API with performance overhead")
public abstract class AVectorAggregationFunction
		extends AGenericVectorAggregationFunction<IVector> {

	/** Serial UID */
	private static final long serialVersionUID = 60000L;

	/**
	 * Constructor. The returned type will be {@code Types.TYPE_DOUBLE_ARRAY}.
	 *
	 * @param name Unique java identifier of the aggregation function.
	 */
	protected AVectorAggregationFunction(String name) {
		super(name);
	}

	/**
	 * Constructor.
	 *
	 * @param name Unique java identifier of the aggregation function.
	 * @param vectorType Type returned by the aggregation.
	 */
	protected AVectorAggregationFunction(String name, int vectorType) {
		super(name, vectorType);
	}

	@Override
	protected IVector aggregateVector(
			IArrayWriter output,
			int toPosition,
			boolean removal,
			IVector aggregate,
			IVector inputValue) {
		return aggregate(
				removal,
				aggregate,
				inputValue,
				size -> {
					// Both allocations go through createAggregate, so a subclass calling the
					// allocator twice in one call gets IllegalStateException.
					final IVector vector = createAggregate(output, toPosition, size);
					// New aggregates start zeroed, so the subclass may accumulate into them
					// directly.
					vector.fillInt(0);
					return vector;
				});
	}

	@Override
	protected IVector mergeVector(
			IArrayWriter output,
			int toPosition,
			boolean removal,
			IVector mainAggregate,
			IVector contributedAggregate) {
		return aggregate(
				removal,
				mainAggregate,
				contributedAggregate,
				size -> {
					// Zero-filled for the same reason as in aggregateVector, so merging into a
					// fresh vector starts from zero.
					final IVector vector = createAggregate(output, toPosition, size);
					vector.fillInt(0);
					return vector;
				});
	}

	/**
	 * Aggregation or disaggregation of two vectors.
	 *
	 * <p><b>When implementing this method, keep in mind that {@code input} might not cloned!</b>
	 *
	 * <p>An {@link IVector} has a life cycle and must be disposed (calling {@link
	 * IReleasableVector#releaseReference()}) on every sub-index of the vector when it is not used
	 * anymore. If no sub-index for the clone is acquired then the method {@code acquire()} should be
	 * called for this clone.
	 *
	 * <p>Dimensions of {@code aggregate} and {@code input} are matching (same size).
	 *
	 * @param removal Is it a removal?
	 * @param aggregate Aggregate value (vector) to modify.
	 * @param input Vector to aggregate into or disaggregate from {@code aggregate}.
	 * @param internalVectorAllocator Object to call to allocate a new aggregate.
	 * @return {@code aggregate} or a new aggregate containing the result of the
	 *     aggregation/disaggregation.
	 */
	protected abstract IVector aggregate(
			boolean removal,
			IVector aggregate,
			IVector input,
			InternalVectorAllocator internalVectorAllocator);

	/** Functional interface to ensure the contract of vector allocation. */
	protected interface InternalVectorAllocator {
		/** Creates a IVector of specified {@code size}. */
		IVector allocateVector(int size);
	}
}
