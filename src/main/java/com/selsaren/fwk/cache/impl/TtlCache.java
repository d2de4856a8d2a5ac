package com.selsaren.fwk.cache.impl;

import com.ixdaro.time.ITimeSupplier;
import com.ixdaro.time.impl.SystemTimeSupplier;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Cache with time to live.
 * The values are recomputed using cacheMissValueSupplier after valid values have held for more than timeToLiveMilli.
 *
 * The values are only evicted lazily.
 * i.e. there are no background threads cleaning values up after their expiration time, rather the
 * values are evicted during calls to the cached functions (get, getOrNull, ...).
 *
 * @param <K> The type of keys held within the cache.
 * @param <V> The type of values held within the cache.
 */
public class TtlCache<K, V> implements Serializable {

	/**
	 * Used to signal that values held by this cache should never expire.
	 */
	public static final long NO_EXPIRATION = -1L;

	/**
	 * Data stored inside the cache.
	 *
	 * @param <V> type of value held within the cache
	 */
	public static class CachedValue<V> {

		/**
		 * When true, {@link #value} has not been calculated yet and neither {@link #creationTime} nor {@link #invalidTime} should be used.
		 */
		protected final boolean beingCreated;

		/**
		 * Marker for the case there was no invalidation.
		 * @see #invalidTime
		 */
		protected static final long NOT_INVALIDATED = -1L;

		/**
		 * The cached value.
		 */
		protected final V value;

		/**
		 * Timestamp of the cached value's creation time.
		 */
		protected final long creationTime;

		/**
		 * Timestamp of the cached value's invalidation time.
		 * Equal to {@link #NOT_INVALIDATED} unless the cached value was invalidated.
		 */
		protected final long invalidTime;

		/**
		 * Create a new invalidated CachedValue with given invalidTime.
		 */
		public static <V> CachedValue<V> invalid(long time) {
			// Both invalid and temporary leave value null and creationTime 0; isValid rejects them
			// through invalidTime or beingCreated, never through creationTime.
			return new CachedValue<>(null, 0L, time, false);
		}

		/**
		 * Create a transient CachedValue while the real value is computed.
		 */
		public static <V> CachedValue<V> temporary(long time) {
			// The time here acts as an invalidation time: tryUpdateValue only overwrites it with a
			// value whose creationTime is strictly later.
			return new CachedValue<>(null, 0L, time, true);
		}

		/**
		 * Creates a valid CachedValue request with default parameters.
		 * Those don't need to be manually parameterized as they are only used internally.
		 *
		 * @param value        the value to cache
		 * @param creationTime the time to cache value - in ms (as per {@link System#currentTimeMillis()})
		 */
		protected CachedValue(V value, long creationTime) {
			this(value, creationTime, NOT_INVALIDATED, false);
		}

		/**
		 * Wrap value in a {@link CachedValue} instance.
		 *
		 * @param value         the value to cache
		 * @param creationTime  the time to cache value -  in ms (as per {@link System#currentTimeMillis()})
		 * @param invalidTime   the time at which this value is invalidated -  in ms (as per {@link System#currentTimeMillis()})
		 * @param beingComputed whether the value is still being computed
		 */
		protected CachedValue(V value, long creationTime, long invalidTime, boolean beingComputed) {
			super();
			this.value = value;
			this.creationTime = creationTime;
			this.invalidTime = invalidTime;
			this.beingCreated = beingComputed;
		}

		/** @see java.lang.Object#hashCode() */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Folds the 64-bit timestamp into 32 bits by xoring its high and low halves;
			// beingCreated takes no part in equality or hashing.
			result = prime * result + (int)(invalidTime ^ (invalidTime >>> 32));
			result = prime * result + (int)(creationTime ^ (creationTime >>> 32));
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			return result;
		}

		/** @see java.lang.Object#equals(java.lang.Object) */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CachedValue<?> other = (CachedValue<?>)obj;
			if (creationTime != other.creationTime)
				return false;
			if (invalidTime != other.invalidTime)
				return false;
			if (value == null) {
				if (other.value != null)
					return false;
			} else if (!value.equals(other.value))
				return false;
			return true;
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			b.append("CachedValue [value=")
					.append(this.value)
					.append(", creationTime=")
					.append(this.creationTime)
					.append(", invalidTime=")
					.append(this.invalidTime)
					.append("]");
			return b.toString();
		}

	}

	/**
	 * Maximum time for a value to be cached - timestamped relative to when cache has been updated.
	 */
	protected final long timeToLiveMilli;

	/**
	 * Map (k) -> (v, lock) where:
	 * - the value v is the cached value (null if none)
	 * - the lock is taken while attempting to compute the value v
	 * This is a key-value store of the cache.
	 *
	 * @see #get(Object)
	 */
	protected final ConcurrentMap<K, IPair<CachedValue<V>, Lock>> cachedValues;

	/**
	 * Function used to supply missing values to the cache.
	 * This Function shouldn't have any side-effects as it can potentially be called more than once for the same key.
	 * If it is strictly necessary to have side-effects, take care of them using onExpired.
	 */
	protected final Function<K, V> cacheMissValueSupplier;

	/**
	 * Function called each time a value previously hold within the cache is evicted from it.
	 */
	protected final BiConsumer<K, V> onExpired;

	protected final ITimeSupplier clock;

	/**
	 * Initialize cache with given cacheMissValueSupplier and time to live per cached value.
	 * The cache is considered to have an empty {@code onExpired()}.
	 *
	 * @param timeToLive              the validity of the held value (in ms)
	 * @param cacheMissValueSupplier  the default value to supplier in case of a cache miss
	 */
	public TtlCache(
			Function<K, V> cacheMissValueSupplier,
			long timeToLive) {
		this(cacheMissValueSupplier, timeToLive, (k, v) -> {});
	}

	/**
	 * Create a cache with given cacheMissValueSupplier, time to live per cached value and onExpired function.
	 * The cache uses {@link SystemTimeSupplier#INSTANCE} as its {@link ITimeSupplier}.
	 *
	 * @param cacheMissValueSupplier the default value to supplier in case of a cache miss
	 * @param timeToLive             the validity of the held value (in ms)
	 * @param onExpired              what happens to the values that have become invalidated
	 */
	public TtlCache(
			Function<K, V> cacheMissValueSupplier,
			long timeToLive,
			BiConsumer<K, V> onExpired) {
		this(cacheMissValueSupplier, timeToLive, onExpired, SystemTimeSupplier.INSTANCE);
	}

	/**
	 * Create a cache with given cacheMissValueSupplier, time to live per cached value and onExpired function.
	 *
	 * @param cacheMissValueSupplier the default value to supplier in case of a cache miss
	 * @param timeToLive             the validity of the held value (in ms)
	 * @param onExpired              what happens to the values that have become invalidated
	 * @param clock                  the time supplier used by this cache
	 * @throws NullPointerException if clock == null
	 */
	public TtlCache(
			Function<K, V> cacheMissValueSupplier,
			long timeToLive,
			BiConsumer<K, V> onExpired,
			ITimeSupplier clock) {
		super();
		this.timeToLiveMilli = timeToLive;
		this.cacheMissValueSupplier = cacheMissValueSupplier;
		this.cachedValues = new ConcurrentHashMap<>();
		this.onExpired = onExpired;
		// Only the clock is checked for null here; a null supplier or onExpired fails later, at
		// the first miss or expiry.
		this.clock = Objects.requireNonNull(clock, "TimeSupplier argument 'clock' should not be null");
	}

	/**
	 * @return the number of items in the cache, expired or not
	 */
	public int getSize() {
		return cachedValues.size();
	}

	/**
	 * @return the time to live of the cached values (in ms)
	 */
	public long getTimeToLive() {
		return timeToLiveMilli;
	}

	/* ----------------------------- *
	 *                               *
	 *  Value retrieval and caching  *
	 *                               *
	 * ----------------------------- */

	/**
	 * Check if a {@link CachedValue} is valid, i.e. if it should be used and thus not recomputed.
	 *
	 * @param cachedValue the cached value to check
	 * @return whether the cached value is valid
	 */
	protected boolean isValid(CachedValue<V> cachedValue) {
		// A value made at time 1000 with a time to live of 500 is valid while now is below 1500
		// and stale from 1500 on, since the comparison is strict.
		return
				!cachedValue.beingCreated
						&& (cachedValue.invalidTime == CachedValue.NOT_INVALIDATED)
						&& (timeToLiveMilli == NO_EXPIRATION || cachedValue.creationTime > clock.currentTimeMillis() - timeToLiveMilli);
	}

	/**
	 * Update the cached value hold for given key via cache miss supplier.
	 *
	 * @param key           the key to update
	 * @param value         value computed for given key
	 * @param creationTime  the time at which value was computed
	 * @param lock          the lock used while computing the value (should be released after calling this function)
	 * @return whether the value was stored
	 */
	protected boolean tryUpdateValue(K key, V value, long creationTime, Lock lock) {
		// compute runs atomically per key, so an invalidate cannot slip in between reading the
		// current invalidTime and storing the new value.
		IPair<CachedValue<V>, Lock> computeResult = cachedValues.compute(key, (k, valueAndLockBeforeInsertion) -> {
			if (valueAndLockBeforeInsertion == null) {
				// No value for this key, insert ours since we own the lock
				return new Pair<>(new CachedValue<>(value, creationTime), lock);
			} else if (valueAndLockBeforeInsertion.getLeft().invalidTime >= creationTime) {
				// Our value was invalidated while we were computing it, don't update and return previous instance
				return valueAndLockBeforeInsertion;
			} else {
				// Overwrite what was there previously, we have ownership of the lock
				return new Pair<>(new CachedValue<>(value, creationTime), lock);
			}
		});
		// Check if success is ours
		return computeResult.getLeft().invalidTime == CachedValue.NOT_INVALIDATED;
	}

	/**
	 * Retrieve the possibly cached value of validity at most {@link #timeToLiveMilli} ms.
	 * In case of a cache miss, {@link #cacheMissValueSupplier} is used to get a fresh value instead.
	 * <p>
	 * If the value is invalidated while it is being computed, this method computes it again
	 * until a value can be stored.
	 *
	 * @param key the key to look for in the cache.
	 * @return the possibly cached value
	 */
	public V get(K key) {
		// Get or initialize the required ReentrantLock for given key.
		// The placeholder is marked as invalidated a millisecond before current time, so
		// that a value computed afterwards can replace it.
		IPair<CachedValue<V>, Lock> valueAndLock = cachedValues.computeIfAbsent(
				key,
				k -> new Pair<>(CachedValue.temporary(clock.currentTimeMillis() - 1L), new ReentrantLock()));
		// The lock belongs to the entry seen here; invalidate keeps the same lock when it replaces
		// an entry, so threads working on one key keep sharing it.
		Lock lock = valueAndLock.getRight();
		// Check for fast-path
		if (isValid(valueAndLock.getLeft()))
			return valueAndLock.getLeft().value;
		// Use lock to ensure only one thread does the cache miss handling
		lock.lock();
		// valueAndLock is read again after locking, so a value stored meanwhile by another
		// thread is seen by the check below.
		try {
			IPair<CachedValue<V>, Lock> currentValueAndLock = cachedValues.get(key);
			if (currentValueAndLock != null)
				valueAndLock = currentValueAndLock;
			// Check again, in case another thread updated value
			if (isValid(valueAndLock.getLeft()))
				return valueAndLock.getLeft().value;
			else {
				// Start by invalidating previous value
				CachedValue<V> previousValue = valueAndLock.getLeft();
				// A placeholder never held a real value, so onExpired is only called for values
				// that were actually returned by a get.
				if (!previousValue.beingCreated)
					onExpired.accept(key, previousValue.value);
				// Loop until a successful query
				while (true) {
					// Compute new value
					long creationTime = clock.currentTimeMillis();
					// Runs while the per-key lock is held; a slow or blocking supplier stalls
					// every other miss on this key, and an exception leaves the entry as it was.
					V createdValue = cacheMissValueSupplier.apply(key);
					// Called again on every loop turn, so a key that keeps being invalidated makes
					// this call the supplier repeatedly.
					if (tryUpdateValue(key, createdValue, creationTime, lock))
						return createdValue;
					else {
						// Value was invalidated while we were creating it: expire it and compute again
						onExpired.accept(key, createdValue);
					}
				}
			}
		} finally {
			// Released in finally so that an exception from the supplier or from onExpired does
			// not leave the key locked for good.
			lock.unlock();
		}
	}

	/**
	 * Retrieve possibly cached value of validity at most timeToLiveMilli ms. Return null if cached value
	 * was invalidated but don't perform a cache miss query.
	 *
	 * @param key the key to look for in the cache.
	 * @return the cached value, or null if there is no valid value for the key.
	 */
	public V getOrNull(K key) {
		// A null result cannot tell a missing key from a cached value that is itself null.
		return getOrElse(key, null);
	}

	/**
	 * Check whether the cache holds a valid value for the given key, which was up-to-date
	 * not more than {@link #timeToLiveMilli} ago. No entry is inserted for the given key.
	 *
	 * @param key the key to look for in the cache.
	 * @return whether a valid value is found for the cached key
	 * @see #getOrElse(Object, Object)
	 */
	public boolean containsValidValueForKey(K key) {
		if (cachedValues.containsKey(key)) {
			// The entry can be removed between containsKey and get, which is why the null check
			// follows.
			final IPair<CachedValue<V>, Lock> valueAndLock = cachedValues.get(key);
			if (valueAndLock == null) {
				// The entry may have been removed concurrently
				return false;
			}

			CachedValue<V> cachedValue = valueAndLock.getLeft();
			return isValid(cachedValue);
		}
		return false;
	}

	/**
	 * Retrieve values already present in this cache, if there is a valid value for given key.
	 *
	 * @param key          the key to look for in the cache.
	 * @param defaultValue the value to use as a default if the cache does not already
	 *                     contain a value for this key
	 * @return defaultValue if the cache does not already contain a value for this key, else, the value.
	 *
	 * @see #containsValidValueForKey(Object)
	 */
	public V getOrElse(K key, V defaultValue) {
		// Check for fast-path
		IPair<CachedValue<V>, Lock> valueAndLock = cachedValues.get(key);
		if (valueAndLock == null)
			return defaultValue;
		CachedValue<V> cachedValue = valueAndLock.getLeft();
		if (isValid(cachedValue))
			return cachedValue.value;
		else
			return defaultValue;
	}

	/* ------------------- *
	 *                     *
	 *  Value invalidation *
	 *                     *
	 * ------------------- */

	/**
	 * Invalidates a given key in the cache, i.e. any {@link #get(Object)} call for this key will perform the
	 * {@link #cacheMissValueSupplier} method again.
	 *
	 * @param key the key to set invalid in the cache
	 */
	public void invalidate(K key) {
		// Use compute for the atomicity of the operation on the cachedValues map
		AtomicReference<V> valueToExpireReference = new AtomicReference<>();
		// An absent key gets an invalid entry, which also stops a get whose placeholder was
		// removed by clear from storing its older value.
		cachedValues.compute(key, (k, valueAndLock) -> {
			if (valueAndLock == null) {
				// if absent, set invalid while creating the lock
				return new Pair<>(CachedValue.invalid(clock.currentTimeMillis()), new ReentrantLock());
			} else if (valueAndLock.getLeft().beingCreated) {
				// If the cache value is being computed, we need to abort its creation to invalidate it
				return new Pair<>(CachedValue.invalid(clock.currentTimeMillis()), valueAndLock.getRight());
			} else {
				// else invalidate and keep existing lock (in case something is resolving it)
				valueToExpireReference.set(valueAndLock.getLeft().value);
				// Only a non-null old value reaches onExpired after compute, so a null cached
				// value is dropped without notification.
				return new Pair<>(CachedValue.invalid(clock.currentTimeMillis()), valueAndLock.getRight());
			}
		});
		// Run onExpired call after the atomic operation
		V valueToExpire = valueToExpireReference.get();
		if (valueToExpire != null) {
			// Called outside compute so that the callback cannot block or re-enter the map while
			// the key's bin is locked.
			onExpired.accept(key, valueToExpire);
		}
	}

	/**
	 * Invalidates given keys in the cache, i.e. any {@link #get(Object)} call for those keys will perform the
	 * {@link #cacheMissValueSupplier} method again.
	 *
	 * @param predicate condition to check for each key
	 */
	public void invalidate(Predicate<? super K> predicate) {
		// Start by invalidating existing values
		cachedValues.replaceAll((k, valueAndLock) -> {
			// The predicate and onExpired run inside replaceAll, with the map entry held; they
			// must not modify this cache.
			if (!predicate.test(k)) {
				// key doesn't match predicate, don't touch it
				return valueAndLock;
			} else if (valueAndLock.getLeft().beingCreated) {
				// We have a predicate match, but values being computed are left untouched
				return valueAndLock;
			} else {
				// We have a predicate match, invalidate cached value; an already invalidated one was expired before
				if (valueAndLock.getLeft().invalidTime == CachedValue.NOT_INVALIDATED)
					onExpired.accept(k, valueAndLock.getKey().value);
				// Unlike the single-key invalidate, entries still being created are skipped, so a
				// value computed concurrently is stored and stays valid.
				return new Pair<>(CachedValue.invalid(clock.currentTimeMillis()), valueAndLock.getRight());
			}
		});
	}

	/**
	 * Invalidate all entries in this cache
	 */
	public void invalidateAll() {
		// Invalidates every entry but keeps them all, so getSize is unchanged; only clear removes
		// entries.
		invalidate(k -> true);
	}

	/**
	 * Remove all values in the cache. {@link #onExpired} is called for the values being invalidated.
	 */
	public void clear() {
		// Start by invalidating values (for safety)
		invalidateAll();
		// Remove all remaining keys
		cachedValues.clear();
	}

	/* ------------------- *
	 *                     *
	 *  Info and utility   *
	 *                     *
	 * ------------------- */

	/**
	 * Count the valid items currently held in the cache.
	 *
	 * @return the number of cache items that have valid values
	 */
	public int getValidItemsCount() {
		// Use LongAdder for increments from within the forEach callback
		LongAdder i = new LongAdder();
		// forEach gives a weakly consistent view, so under concurrent updates the count is only a
		// snapshot.
		cachedValues.forEach((k, valueAndLock) -> {
			if (isValid(valueAndLock.getLeft()))
				i.increment();
		});

		// Narrowed to int; the map size can never exceed the int range.
		return i.intValue();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName());
		builder.append(" [timeToLive=");
		builder.append(timeToLiveMilli);
		builder.append(" ms, size=");
		builder.append(cachedValues.size());
		builder.append(']');
		return builder.toString();
	}

	/**
	 * Serializable representation of the {@link TtlCache}.
	 * Produced by writeReplace and turned back into a cache by readResolve.
	 */
	public static final class SerializedTtlCache<K, V> implements Serializable {
		private static final long serialVersionUID = 1L;

		public long timeToLiveMs;

		// function <K, V>
		public Function<K, V> cacheMissValueSupplier;

		// biconsumer <K, V>
		public BiConsumer<K, V> onExpired;

		private Object readResolve() throws ObjectStreamException {
			// Cached values and locks are not serialized, so a restored cache always starts empty
			// with the system clock.
			return new TtlCache<>(cacheMissValueSupplier, timeToLiveMs, onExpired, SystemTimeSupplier.INSTANCE);
		}
	}

	private Object writeReplace() throws ObjectStreamException {
		SerializedTtlCache<K, V> serialized = new SerializedTtlCache<>();
		serialized.timeToLiveMs = this.getTimeToLive();
		serialized.cacheMissValueSupplier = this.cacheMissValueSupplier;
		serialized.onExpired = this.onExpired;
		// Only the system clock can be rebuilt by readResolve; any other clock would be silently
		// swapped on deserialization, so it is refused.
		if (this.clock == SystemTimeSupplier.INSTANCE) {
			return serialized;
		} else {
			throw new IllegalStateException("Only SystemTimeSupplier can be serialized: got " + clock);
		}
	}
}
