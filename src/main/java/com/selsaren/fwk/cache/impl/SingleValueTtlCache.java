package com.selsaren.fwk.cache.impl;

import java.util.function.Supplier;

/**
 * {@link SingleValueTtlCache} provides a way of caching time-sensitive values that are only dependant on time, not on
 * any inputs.
 * <p>
 * It is therefore a simplified version of the {@link TtlCache} which default constructor has to take in arguments.
 */
public class SingleValueTtlCache<V> {
	/**
	 * The underlying {@link TtlCache}. Restricts the number of "cache" slots to 1, by using a single dummy key.
	 */
	protected final TtlCache<String, V> underlying;

	/**
	 * The single key in the underlying {@link TtlCache}.
	 */
	protected static final String SINGLE_KEY = "k";

	/**
	 * Create a single slot cache, with a cacheMissValueSupplier that is independent from the key. To conform
	 * to the underlying {@link TtlCache} API, the supplier is wrapped in a function that ignores its key.
	 * @param cacheMissValueSupplier the default value to supply in case of a cache miss. It is independent from the
	 *                               given key, which is unused.
	 * @param timeToLive the validity of the held value (in ms)
	 */
	public SingleValueTtlCache(Supplier<V> cacheMissValueSupplier, long timeToLive) {
		// The key passed by the underlying cache is always SINGLE_KEY, so dropping it loses
		// nothing; every miss calls the supplier with no argument.
		underlying = new TtlCache<>((k) -> cacheMissValueSupplier.get(), timeToLive);
	}

	/**
	 * Retrieve the possibly cached value of validity at most the time to live given at construction.
	 * In case of a cache miss, the cacheMissValueSupplier is used to get a fresh value instead.
	 *
	 * @return the possibly cached value
	 */
	public V get() {
		// All calls share one key, so concurrent misses are serialized by the single per-key lock
		// of the underlying cache and only one thread runs the supplier at a time.
		return underlying.get(SINGLE_KEY);
	}

	/**
	 * Invalidate this cache's held value. The next {@link #get()} will have to fetch one afresh.
	 */
	public void invalidate() {
		// Unlike clear, this leaves the entry and its lock in place, so a get already computing a
		// value will see the invalid marker and recompute.
		underlying.invalidate(SINGLE_KEY);
	}

	/**
	 * Remove this cache's held value.
	 */
	public void clear() {
		// Calls onExpired on the held value through invalidateAll before dropping the entry, so
		// the next get recreates both the entry and its lock.
		underlying.clear();
	}

}
