package com.selsaren.agg.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.selsaren.agg.IAggregation;
import com.selsaren.chunk.IArrayWriter;

/**
 * Base generic aggregation function implementation whose aggregates are cloned with
 * {@link #cloneAggregate(Object)} and whose storage-aware variants ignore the output storage.
 *
 * @param <AggregateT> The type of the aggregate
 * @param <InputT>     The type of the aggregated values
 *
 */
@Deprecated(forRemoval = true, since = "6.0.0")
@DeprecatedApi(forRemoval = "6.1.0", rationale = "Remove redundant API with performance overhead")
public abstract class AGenericAggregationFunction<AggregateT, InputT> extends AGenericBaseAggregationFunction<AggregateT, InputT> {

	/** serialVersionUID */
	private static final long serialVersionUID = 60000L;

	/**
	 * Generic constructor (the aggregated type must be passed directly in the constructor)
	 *
	 * @param key            The key of this plugin
	 * @param aggregatedType The type of the aggregated value (only basic types are allowed)
	 */
	protected AGenericAggregationFunction(String key, int aggregatedType) {
		super(key, aggregatedType);
	}

	/**
	 * Generic constructor (the aggregated type defaults to the object type)
	 *
	 * @param key The key of this plugin
	 */
	protected AGenericAggregationFunction(String key) {
		super(key);
	}

	/**
	 * Every aggregation built here records the source type the caller supplied; the aggregated
	 * type still comes from the constructor.
	 */
	@Override
	public IAggregation createAggregation(String fieldName, int sourceDataType) {
		return super.createAggregation(fieldName, sourceDataType);
	}

	@Override
	protected AggregateT unsafeCloneAggregate(IArrayWriter output, AggregateT mainAggregate) {
		return this.cloneAggregate(mainAggregate);
	}

	/**
	 * Clones an aggregate to make it writable.
	 * Implementations of this method must make sure that modifications applied to the clone are not applied on the original value.
	 * @param aggregate the original aggregate
	 * @return a writable clone of the aggregate
	 */
	protected abstract AggregateT cloneAggregate(AggregateT aggregate);

	@Override
	protected AggregateT aggregate(IArrayWriter output, int toPosition, boolean removal, AggregateT aggregate, InputT inputValue) {
		return this.aggregate(removal, aggregate, inputValue);
	}

	/**
	 * Returns the internal aggregate value with the passed input value added into it
	 *
	 * @param removal If <code>true</code> the input value should be removed from the aggregate; otherwise, added into the aggregate
	 * @param aggregate The internal aggregate value, can be <code>null</code>
	 * @param inputValue The new input value to apply to the aggregate; can be <code>null</code>
	 *
	 * @return the new internal aggregate value with the input value applied
	 */
	protected abstract AggregateT aggregate(boolean removal, AggregateT aggregate, InputT inputValue);

	@Override
	protected AggregateT merge(IArrayWriter output, int toPosition, boolean removal, AggregateT mainAggregate, AggregateT contributedAggregate) {
		return this.merge(removal, mainAggregate, contributedAggregate);
	}

	/**
	 * Returns the internal aggregate value with the <code>contributedAggregate</code> value added into the <code>mainAggregate</code>
	 *
	 * @param removal If <code>true</code> the <code>contributedAggregate</code> value should be removed from the aggregate; otherwise, added into the aggregate
	 * @param mainAggregate The internal aggregate value, can be <code>null</code>
	 * @param contributedAggregate The aggregate value to apply to the <code>mainAggregate</code>; can be <code>null</code>
	 *
	 * @return the new internal aggregate value with the contributed aggregate value applied
	 */
	protected abstract AggregateT merge(boolean removal, AggregateT mainAggregate, AggregateT contributedAggregate);
}
