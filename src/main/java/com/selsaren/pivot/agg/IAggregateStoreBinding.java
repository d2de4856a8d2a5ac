package com.selsaren.pivot.agg;

import com.selsaren.agg.IAggregationBinding;

/**
 * Binding for {@link IAggregateStore aggregate store}.
 *
 *
 */
public interface IAggregateStoreBinding extends IAggregationBinding {

	/**
	 * @return the underlying {@link IAggregationBinding column bindings}
	 */
	IAggregationBinding[] getColumnBindings();

}
