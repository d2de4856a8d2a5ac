/*
 * Keeps branch permissions in memory: a concurrent map from branch name to permissions, defaults
 * for branches without an entry, and a role set deciding who may create branches. Set and remove
 * update the map and then notify every registered listener with the new value or null. Access
 * checks go through the interface defaults, which read getBranchPermissions.
 */
package com.selsaren.security.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.security.IBranchPermissions;
import com.selsaren.security.IBranchPermissionsListener;
import com.selsaren.security.IBranchPermissionsManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * <p>
 * Permissions set in RAM.
 * </p>
 *
 */
public class BranchPermissionsManager implements IBranchPermissionsManager {

	protected final Set<String> branchCreators;
	protected final BranchPermissions defaultPermissions;

	protected final Map<String, IBranchPermissions> branchPermissions;
	protected final Collection<IBranchPermissionsListener> branchPermissionListeners;

	/**
	 * @param branchCreators
	 * @param defaultOwnerPermissions
	 * @param defaultReaderPermissions
	 */
	public BranchPermissionsManager(
		final Set<String> branchCreators,
		final Set<String> defaultOwnerPermissions,
		final Set<String> defaultReaderPermissions) {
		super();
		// A null creator set becomes an empty set, which hasAccess treats as allowing no role,
		// unlike ALL_USERS_ALLOWED, which is matched by identity.
		this.branchCreators = null == branchCreators ? new HashSet<>() : branchCreators;
		// Branches without an entry fall back to these defaults; null arguments again become empty
		// sets that deny every role.
		this.defaultPermissions = new BranchPermissions(
			null == defaultOwnerPermissions ? new HashSet<>() : defaultOwnerPermissions,
				null == defaultReaderPermissions ? new HashSet<>() : defaultReaderPermissions);
		this.branchPermissions = new ConcurrentHashMap<>();
		// The master branch starts open to all users, so it appears in owned and readable lists
		// for any roles, even null, until its entry is replaced or removed.
		this.branchPermissions.put(
			IEpoch.MASTER_BRANCH_NAME,
			new BranchPermissions(
				IBranchPermissions.ALL_USERS_ALLOWED,
				IBranchPermissions.ALL_USERS_ALLOWED));
		// Being a set, registering the same listener twice still notifies it only once.
		this.branchPermissionListeners = new HashSet<>();
	}

	/**
	 * @return Permissions that would not prohibit any user from doing anything.
	 */
	public static BranchPermissionsManager withoutRestrictions() {
		return new BranchPermissionsManager(
			IBranchPermissions.ALL_USERS_ALLOWED,
			IBranchPermissions.ALL_USERS_ALLOWED,
			IBranchPermissions.ALL_USERS_ALLOWED);
	}

	/**
	 * @return Default restrictions for tests
	 */
	public static BranchPermissionsManager forTests() {
		return BranchPermissionsManager.withoutRestrictions();
	}

	/**{@inheritDoc}*/
	@Override
	public boolean canCreateBranch(final Set<String> userRoles) {
		return IBranchPermissionsManager.hasAccess(userRoles, this.branchCreators);
	}

	/**{@inheritDoc}*/
	@Override
	public void removeBranchPermissions(final String branchName) {
		this.branchPermissions.remove(branchName);
		this.notifyListeners(branchName, null);
	}

	/**{@inheritDoc}*/
	@Override
	public IBranchPermissions getBranchPermissions(final String branchName) {
		// Example: with no entry for branch b, canEditBranch(roles, b) checks the roles against
		// the default owner set.
		return this.branchPermissions.getOrDefault(branchName, this.defaultPermissions);
	}

	/**{@inheritDoc}*/
	@Override
	public Set<String> getOwnedBranches(final Set<String> userRoles) {
		// Only branches with an explicit entry are scanned, so branches relying on the defaults
		// are never listed even when the defaults would grant access.
		return this.branchPermissions.keySet().stream()
				.filter(branchName -> this.canEditBranch(userRoles, branchName))
				.collect(Collectors.toSet());
	}

	/**{@inheritDoc}*/
	@Override
	public Set<String> getReadableBranches(final Set<String> userRoles) {
		return this.branchPermissions.keySet().stream()
				.filter(branchName -> this.canReadBranch(userRoles, branchName))
				.collect(Collectors.toSet());
	}

	/**{@inheritDoc}*/
	@Override
	public void setBranchPermissions(
		final String branchName,
		final IBranchPermissions permissions) {
		this.branchPermissions.put(branchName, permissions);
		// Listeners run after the map update, so a listener reading the branch back sees the new
		// value.
		this.notifyListeners(branchName, permissions);
	}

	/**
	 *  Notifies registered {@link BranchPermissionsManager#branchPermissionListeners}
	 */
	protected void notifyListeners(final String branchName, final IBranchPermissions permissions) {
		for (final IBranchPermissionsListener listener : this.branchPermissionListeners) {
			listener.onBranchPermissionsChanged(branchName, permissions);
		}
	}

	/**{@inheritDoc}*/
	@Override
	public void registerBranchPermissionsListener(final IBranchPermissionsListener branchPermissionsListener) {
		this.branchPermissionListeners.add(branchPermissionsListener);
	}

	/**{@inheritDoc}*/
	@Override
	public void unregisterBranchPermissionsListener(final IBranchPermissionsListener branchPermissionsListener) {
		this.branchPermissionListeners.remove(branchPermissionsListener);
	}


}
