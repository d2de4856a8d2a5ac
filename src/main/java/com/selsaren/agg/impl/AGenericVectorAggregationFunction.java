package com.selsaren.agg.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.chunk.IVectorArrayWriter;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.store.Types;
import com.selsaren.vector.IVector;

/**
 * @deprecated Old API for aggregation with vector.
 */
@Deprecated(since = "6.0.0", forRemoval = true)
@DeprecatedApi(
		forRemoval = "6.1.0",
		rationale = "Remove redundant API with performance overhead")
public abstract class AGenericVectorAggregationFunction<InputT>
		extends AGenericBaseAggregationFunction<IVector, InputT> {

	/** Serial UID */
	private static final long serialVersionUID = 60000L;

	/**
	 * Constructor. The returned type will be {@code Types.TYPE_DOUBLE_ARRAY}.
	 *
	 * @param name Unique java identifier of the aggregation function.
	 */
	protected AGenericVectorAggregationFunction(String name) {
		this(name, Types.TYPE_DOUBLE_ARRAY);
	}

	/**
	 * Constructor.
	 *
	 * @param name Unique java identifier of the aggregation function.
	 * @param vectorType Type returned by the aggregation.
	 */
	protected AGenericVectorAggregationFunction(String name, int vectorType) {
		super(name, vectorType);
	}

	/**
	 * Clones an aggregate.
	 *
	 * @param output providing an appropriate vector allocator.
	 * @param outPosition outPos to clone.
	 * @param aggregate to clone.
	 * @return clone of the provided aggregate.
	 */
	protected IVector cloneAggregate(IArrayWriter output, int outPosition, IVector aggregate) {
		if (aggregate == null) {
			return null;
		} else {
			IVector clone =
					this.createAggregate(
							output, outPosition, (aggregate.size()));
			clone.copyFrom(aggregate);
			return clone;
		}
	}

	@Override
	protected IVector unsafeCloneAggregate(IArrayWriter output, IVector aggregate) {
		if (aggregate == null) {
			return null;
		} else {
			IVector clone = this.unsafeCreateAggregate(output, (aggregate.size()));
			clone.copyFrom(aggregate);
			return clone;
		}
	}

	/**
	 * Creates an empty aggregate.
	 *
	 * <p>New aggregate creation <b>MUST</b> be done <b>ONLY</b> via this method or {@code
	 * cloneAggregate}. Only one aggregate may be created per call, and it must be the one returned by
	 * the aggregateVector or the mergeVector methods.
	 *
	 * @param output providing an appropriate vector allocator.
	 * @param outPosition outPos of the aggregation store chunk
	 * @param size size of the new aggregate.
	 * @return empty aggregate.
	 */
	protected IVector createAggregate(IArrayWriter output, int outPosition, int size) {
		// The boolean slot at outPosition doubles as the "aggregate already created" flag;
		// aggregate and merge clear it before calling the subclass, so a second creation in the
		// same call is detected here.
		IArrayReader outputReader = (IArrayReader) output;
		boolean alreadyCreated = outputReader.readBoolean(outPosition);
		if (alreadyCreated) {
			throw new IllegalStateException(
					"It is forbidden to create more than one aggregate in this function: Only one"
							+ " of the vectors that you will create will actually end up in the"
							+ " Aggregate Store: the one you return from aggregateVector /"
							+ " mergeVector. This means that all other vectors you allocate are"
							+ " transient. Hence they should be flavors of ArrayDoubleVector.");
		}
		// Set before allocating so that checkResult afterwards knows a new vector was created and
		// insists that it be the returned result.
		output.writeBoolean(outPosition, true);
		return unsafeCreateAggregate(output, size);
	}

	protected IVector unsafeCreateAggregate(IArrayWriter output, int size) {
		IVectorArrayWriter vectorArrayWriter = (IVectorArrayWriter) output;
		return Chunks.allocator(vectorArrayWriter.isTransient())
				.getVectorAllocator(vectorArrayWriter.getAllocationSettings())
				.allocateNewVector(size);
	}

	@Override
	protected IVector aggregate(
			IArrayWriter output,
			int outPosition,
			boolean removal,
			IVector aggregate,
			InputT inputValue) {
		final IArrayReader outputReader = (IArrayReader) output;
		// The flag is saved and cleared so the subclass starts with "nothing created yet"; the
		// finally block restores it even when the subclass or checkResult throws.
		final boolean cloneFlagBefore = outputReader.readBoolean(outPosition);
		output.writeBoolean(outPosition, false);
		try {
			// Call the aggregate method
			IVector result = this.aggregateVector(output, outPosition, removal, aggregate, inputValue);
			// Checks the input parameter, only if it is a vector.
			checkResult(outputReader, outPosition, result, inputValue instanceof IVector ? ((IVector) inputValue) : null, aggregate);
			return result;
		} finally {
			// Restoring the earlier value matters because the same boolean slot carries the
			// binding's writable state outside this call.
			output.writeBoolean(outPosition, cloneFlagBefore);
		}
	}

	protected abstract IVector aggregateVector(
			IArrayWriter output,
			int toPosition,
			boolean removal,
			IVector aggregate,
			InputT inputValue);

	@Override
	protected IVector merge(
			IArrayWriter output,
			int outPosition,
			boolean removal,
			IVector mainAggregate,
			IVector contributedAggregate) {
		final IArrayReader outputReader = (IArrayReader) output;
		// Same save, clear and restore of the creation flag as in aggregate, applied to merging
		// two aggregates.
		final boolean cloneFlagBefore = outputReader.readBoolean(outPosition);
		output.writeBoolean(outPosition, false);
		try {
			// Call the merge method
			IVector result = this.mergeVector(
					output, outPosition, removal, mainAggregate, contributedAggregate);
			// The contributed aggregate plays the role of the input, so returning it unchanged is
			// accepted.
			checkResult(outputReader, outPosition, result, contributedAggregate, mainAggregate);
			return result;
		} finally {
			output.writeBoolean(outPosition, cloneFlagBefore);
		}
	}

	protected abstract IVector mergeVector(
			IArrayWriter output,
			int outPosition,
			boolean removal,
			IVector mainAggregate,
			IVector contributedAggregate);

	protected void checkResult(
			IArrayReader outputReader,
			int toPosition,
			IVector result,
			IVector input,
			IVector previousAggregate) {
		AVectorAggregationBinding.checkResult(
				outputReader, toPosition, result, input, previousAggregate);
	}

}
