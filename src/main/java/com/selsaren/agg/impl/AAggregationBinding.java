package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregationBinding;

/**
 * Base class for aggregation bindings.
 *
 */
public abstract class AAggregationBinding implements IAggregationBinding {

	/**
	 * Sole constructor.
	 */
	protected AAggregationBinding() {

	}

}
