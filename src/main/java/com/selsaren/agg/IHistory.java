package com.selsaren.agg;

import com.syvirel.fwk.IClone;

import java.io.Serializable;

/**
 * Content of a history aggregation.
 *
 *
 */
public interface IHistory extends IClone<IHistory>, Serializable {

	/**
	 * Extract values from the raw source to compute the aggregate.
	 *
	 * @param removal whether tuples should be removed or inserted
	 * @param values the values to contribute
	 */
	void contribute(boolean removal, Object... values);

	/**
	 * Merge another history into the current one.
	 *
	 * @param removal whether tuples should be removed or inserted
	 * @param other the other accumulator to take aggregate state from
	 */
	void merge(boolean removal, IHistory other);

	/**
	 * @return the raw content of the aggregate
	 */
	Object getContent();

	/**
	 * Clears the aggregate of all its state.
	 */
	default void clear() {
		// In most cases we do nothing.
	}
}
