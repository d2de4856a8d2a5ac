package com.ixdaro.util.impl;

import com.ixdaro.util.IUsageTracker;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Thread-safe {@link IUsageTracker} telling items apart by identity, not by {@link Object#equals}.
 *
 * @param <T> the type of the tracked items
 */
public class ConcurrentIdentityUsageTracker<T> implements IUsageTracker<T> {

	/** The number of uses of each tracked item. Guarded by itself. */
	private final Map<T, Integer> uses = new IdentityHashMap<>();

	@Override
	public void register(final T item) {
		synchronized (this.uses) {
			// Keys are compared with ==, so two equal but distinct items get separate counts; the
			// first use stores 1.
			this.uses.merge(item, 1, Integer::sum);
		}
	}

	@Override
	public boolean deregister(final T item) {
		synchronized (this.uses) {
			final Integer count = this.uses.get(item);
			if (count == null) {
				return false;
			}
			// The entry is removed at the last use instead of kept at 0, so isTracking only has to
			// test presence.
			if (count == 1) {
				this.uses.remove(item);
			} else {
				this.uses.put(item, count - 1);
			}
			return true;
		}
	}

	@Override
	public boolean isTracking(final T item) {
		synchronized (this.uses) {
			return this.uses.containsKey(item);
		}
	}

	@Override
	public Set<T> getTrackedItems() {
		synchronized (this.uses) {
			// The copy is taken under the lock and keeps identity semantics, so equal distinct
			// items stay separate in the snapshot.
			final Set<T> items = Collections.newSetFromMap(new IdentityHashMap<>(this.uses.size()));
			items.addAll(this.uses.keySet());
			return Collections.unmodifiableSet(items);
		}
	}

	@Override
	public String toString() {
		synchronized (this.uses) {
			return "ConcurrentIdentityUsageTracker" + this.uses.values();
		}
	}
}
