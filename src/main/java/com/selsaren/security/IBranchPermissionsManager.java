package com.selsaren.security;

import java.util.Collections;
import java.util.Set;

/**
 * <p>
 * Stores and enforces the permissions associated to a particular branch.
 * </p>
 *
 */
public interface IBranchPermissionsManager {

	/**
	 * @param userRole set of roles of the user attempting to create the branch.
	 * @return Whether the user can create a {@link StoredBranch}.
	 */
	boolean canCreateBranch(Set<String> userRole);

	/**
	 * @param userRoles Set of roles associated to the current user
	 * @param branchName name of the {@link StoredBranch} on which to check permissions
	 * @return Whether this member can edit the {@link StoredBranch}.
	 */
	default boolean canEditBranch(final Set<String> userRoles, final String branchName) {
		// Ownership alone grants editing; reader roles never do.
		final Set<String> owners = this.getBranchPermissions(branchName).getOwners();
		return IBranchPermissionsManager.hasAccess(userRoles, owners);
	}

	/**
	 * @param userRoles Set of roles associated to the current user
	 * @param branchName name of the {@link StoredBranch} on which to check permissions
	 * @return Whether this member can read the {@link StoredBranch} (request data from it but not edit it).
	 */
	default boolean canReadBranch(final Set<String> userRoles, final String branchName) {
		final IBranchPermissions branchPermissions = this.getBranchPermissions(branchName);
		// Owners can always read, so the readers set does not need to repeat owner roles.
		return IBranchPermissionsManager.hasAccess(userRoles, branchPermissions.getOwners())
			|| IBranchPermissionsManager.hasAccess(userRoles, branchPermissions.getReaders());
	}

	/**
	 * @param userRoles Set of roles associated to the current user
	 * @param authorizedUsers {@link IBranchPermissions#getReaders()} or {@link IBranchPermissions#getOwners()}
	 * @return Whether at least one of the user roles is authorized based on roles allowed (permission).
	 */
	static boolean hasAccess(
		final Set<String> userRoles,
		final Set<String> authorizedUsers) {
		// Matched by reference: only the shared ALL_USERS_ALLOWED instance grants everyone, while
		// any other empty set grants no one.
		return IBranchPermissions.ALL_USERS_ALLOWED == authorizedUsers
			|| null != userRoles && !Collections.disjoint(userRoles, authorizedUsers);
	}

	/**
	 * @param userRoles Set of roles associated to the current user
	 * @param branchName name of the {@link StoredBranch} on which to check permissions
	 * @return Whether the {@link StoredBranch} can be deleted by the current user
	 */
	default boolean canDeleteBranch(
		final Set<String> userRoles,
		final String branchName) {
		// Deletion uses exactly the edit rule.
		return this.canEditBranch(userRoles, branchName);
	}


	/**
	 * Removes any {@link IBranchPermissions} that was set for the given branch.
	 */
	void removeBranchPermissions(String branchName);


	/**
	 * @param branchName
	 * @return Permissions set on this branch. If none is set, returns the default ones.
	 */
	IBranchPermissions getBranchPermissions(String branchName);

	/**
	 * @param userRoles set of roles for the current user, see {@link #canEditBranch(Set, String)}
	 * @return Set of branch names for the branches that can be edited.
	 */
	Set<String> getOwnedBranches(Set<String> userRoles);

	/**
	 * @param userRoles set of roles for the current user, see {@link #canReadBranch(Set, String)}
	 * @return Set of branch names for the branches that can be read.
	 */
	Set<String> getReadableBranches(Set<String> userRoles);

	/**
	 * Sets the permissions for the given branch.
	 * 
	 * @param branchName name of the branch on which to set permissions.
	 * @param branchPermissions value to set.
	 */
	void setBranchPermissions(
		String branchName,
		IBranchPermissions branchPermissions);

	/**
	 * Registers a listener that will be notified when permissions change.
	 *
	 */
	void registerBranchPermissionsListener(IBranchPermissionsListener branchPermissionsListener);

	/**
	 * Informs that a listener is no longer interested in permission changes.
	 *
	 */
	void unregisterBranchPermissionsListener(IBranchPermissionsListener branchPermissionsListener);
}
