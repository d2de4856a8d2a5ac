package com.ixdaro.util;

import java.util.Set;

/**
 * Tracks the items in use. An item is tracked from its first registration until it has been
 * deregistered as many times as it was registered.
 *
 * @param <T> the type of the tracked items
 */
public interface IUsageTracker<T> {

	/**
	 * Registers one more use of an item.
	 *
	 * @param item the item
	 */
	void register(T item);

	/**
	 * Deregisters one use of an item. The item stops being tracked when its last use is deregistered.
	 *
	 * @param item the item
	 * @return {@code true} if the item was tracked
	 */
	boolean deregister(T item);

	/**
	 * Returns whether an item is in use.
	 *
	 * @param item the item
	 * @return {@code true} if the item is tracked
	 */
	boolean isTracking(T item);

	/**
	 * Returns the items in use.
	 *
	 * @return a snapshot of the tracked items
	 */
	Set<T> getTrackedItems();
}
