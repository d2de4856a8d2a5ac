package com.selsaren.security;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * Defines a set of user roles that can access a branch, to have full access or just to be able to view the branch.
 * </p>
 *
 */
public interface IBranchPermissions {

	/**
	 * Value of {@link #getReaders()} or {@link #getOwners()} such that any user is allowed on the {@link StoredBranch}.
	 */
	Set<String> ALL_USERS_ALLOWED = Collections.unmodifiableSet(new HashSet<>());


	/**
	 * @return Set of role that have full ownership of the {@link StoredBranch}.
	 * They can edit, read and delete.
	 */
	Set<String> getOwners();


	/**
	 * @return Set of role that have read only access to the {@link StoredBranch}.
	 */
	Set<String> getReaders();

}
