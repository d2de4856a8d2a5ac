package com.selsaren.security.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.selsaren.security.IBranchPermissions;

import java.time.Duration;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Branch permissions kept in a TTL cache, invalidated when they change. */
public class CachedBranchPermissionsManagerTest {

	@Test
	public void testCachedPermissions() {
		final BranchPermissionsManager underlying = new BranchPermissionsManager(Set.of("admin"), Set.of("owner"), Set.of("reader"));
		final CachedBranchPermissionsManager cached = new CachedBranchPermissionsManager(underlying, Duration.ofHours(1));

		// Nothing is set for b1, so it gets the default permissions built from the constructor
		// sets.
		final IBranchPermissions defaults = cached.getBranchPermissions("b1");
		assertEquals(Set.of("owner"), defaults.getOwners());
		// The same instance on a second read shows it came from the cache.
		assertSame(defaults, cached.getBranchPermissions("b1"));

		// A change made on the underlying manager reaches the cache through its listener
		final BranchPermissions changed = new BranchPermissions(Set.of("alice"), Set.of("bob"));
		underlying.setBranchPermissions("b1", changed);
		// This is the same instance that was set, not a copy, so the listener replaced the cached
		// entry.
		assertSame(changed, cached.getBranchPermissions("b1"));

		cached.removeBranchPermissions("b1");
		// After removal, the branch falls back to the very defaults instance read first.
		assertSame(defaults, cached.getBranchPermissions("b1"));
	}
}
