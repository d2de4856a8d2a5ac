package com.selsaren.security.impl;

import com.selsaren.fwk.cache.impl.TtlCache;
import com.selsaren.security.IBranchPermissions;
import com.selsaren.security.IBranchPermissionsListener;
import com.selsaren.security.IBranchPermissionsManager;

import java.time.Duration;
import java.util.Set;

/**
 * <p>
 * Caches requests to an underlying {@link IBranchPermissionsManager}.
 * The cache is invalidated after a certain time or when permissions change for a given branch.
 * </p>
 *
 */
public class CachedBranchPermissionsManager
implements IBranchPermissionsManager, IBranchPermissionsListener {

	protected static final Duration DEFAULT_TIMEOUT = Duration.ofHours(1);

	protected final IBranchPermissionsManager underlying;
	protected final TtlCache<String, IBranchPermissions> cache;

	/**
	 * @param underlying see {@link CachedBranchPermissionsManager#CachedBranchPermissionsManager(IBranchPermissionsManager, Duration)}.
	 * Will wait 1h before invalidating cache.
	 */
	public CachedBranchPermissionsManager(final IBranchPermissionsManager underlying) {
		// Uses DEFAULT_TIMEOUT, one hour.
		this(underlying, CachedBranchPermissionsManager.DEFAULT_TIMEOUT);
	}

	/**
	 * @param underlying (non cached) service to call when the cache isn't available for a branch.
	 * @param timeout maximum time a given branch permissions is kept in cache.
	 */
	public CachedBranchPermissionsManager(
		final IBranchPermissionsManager underlying,
		final Duration timeout) {
		this(
			underlying,
			new TtlCache<String, IBranchPermissions>(underlying::getBranchPermissions, timeout.toMillis()));
	}

	/**
	 * @param underlying
	 * @param cache
	 */
	public CachedBranchPermissionsManager(
		final IBranchPermissionsManager underlying,
		final TtlCache<String, IBranchPermissions> cache) {
		super();
		this.underlying = underlying;
		// Registers before the cache field is set; a notification arriving during construction
		// would find the cache null.
		this.underlying.registerBranchPermissionsListener(this);
		this.cache = cache;
	}

	/**{@inheritDoc}*/
	@Override
	public boolean canCreateBranch(final Set<String> userNameAndRoles) {
		return this.underlying.canCreateBranch(userNameAndRoles);
	}

	/**{@inheritDoc}*/
	@Override
	public void removeBranchPermissions(final String branchName) {
		this.underlying.removeBranchPermissions(branchName);
		// Invalidates after the underlying change; the listener callback also invalidates, so both
		// together are harmless.
		this.cache.invalidate(branchName);
	}

	/**{@inheritDoc}*/
	@Override
	public IBranchPermissions getBranchPermissions(final String branchName) {
		return this.cache.get(branchName);
	}

	/**{@inheritDoc}*/
	@Override
	public Set<String> getOwnedBranches(final Set<String> userRoles) {
		// Listing queries bypass the cache and may disagree with cached per-branch answers until
		// they expire.
		return this.underlying.getOwnedBranches(userRoles);
	}

	/**{@inheritDoc}*/
	@Override
	public Set<String> getReadableBranches(final Set<String> userRoles) {
		return this.underlying.getReadableBranches(userRoles);
	}

	/**{@inheritDoc}*/
	@Override
	public void setBranchPermissions(final String branchName, final IBranchPermissions permissions) {
		this.underlying.setBranchPermissions(branchName, permissions);
		this.cache.invalidate(branchName);
	}

	/**{@inheritDoc}*/
	@Override
	public void registerBranchPermissionsListener(
		final IBranchPermissionsListener branchPermissionsListener) {
		// Listeners go straight to the underlying manager, which is the one that sends
		// notifications.
		this.underlying.registerBranchPermissionsListener(branchPermissionsListener);
	}

	/**{@inheritDoc}*/
	@Override
	public void unregisterBranchPermissionsListener(
		final IBranchPermissionsListener branchPermissionsListener) {
		this.underlying.unregisterBranchPermissionsListener(branchPermissionsListener);
	}

	/**{@inheritDoc}*/
	@Override
	public void onBranchPermissionsChanged(final String branchName, final IBranchPermissions newPermissions) {
		// Keeps the cache consistent when permissions change through the underlying manager
		// directly.
		this.cache.invalidate(branchName);
	}

}
