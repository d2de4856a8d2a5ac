package com.ixdaro.agg;

import com.selsaren.agg.IMultiSourceAggregation;

/**
 * An aggregation with a {@link IUserDefinedAggregateFunction user-defined aggregation function}.
 */
public interface IUserDefinedAggregation extends IMultiSourceAggregation {
}
