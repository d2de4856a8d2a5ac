package com.selsaren.pivot.agg.impl;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.IAggregateStoreBinding;

/**
 * Base class for aggregate store bindings.
 *
 *
 */
public abstract class AAggregateStoreBinding implements IAggregateStoreBinding {

	/** The destination aggregate store */
	protected final IAggregateStore destination;

	/** The bindings for each column */
	protected final IAggregationBinding[] bindings;

	/**
	 * Constructor.
	 *
	 * @param destination
	 *            the destination aggregate store
	 * @param columnBindings
	 *            the column bindings
	 */
	protected AAggregateStoreBinding(final IAggregateStore destination, final IAggregationBinding[] columnBindings) {
		// Generated subclasses call this constructor through super($1, $2), so its parameter order
		// must stay destination, then bindings.
		this.destination = destination;
		// The array is kept as given, not copied. Changes the caller makes to it afterwards are
		// seen by getColumnBindings. Generated subclasses also read their typed fields from it
		// once, at construction.
		this.bindings = columnBindings;
	}

	@Override
	public IAggregationBinding[] getColumnBindings() {

		// This returns the internal array itself, so a caller that writes to it changes this
		// binding's state.
		return this.bindings;
	}

}
