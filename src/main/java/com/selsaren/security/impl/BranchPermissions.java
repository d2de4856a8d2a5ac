/*
 * Holds two non-null role sets, owners and readers, in final fields and compares instances by the
 * contents of both sets.
 */
package com.selsaren.security.impl;

import com.selsaren.security.IBranchPermissions;

import java.util.Objects;
import java.util.Set;

/**
 * Stores the permissions on a {@link IBranch}.
 */
public class BranchPermissions implements IBranchPermissions {

	protected final Set<String> owners;
	protected final Set<String> readers;

	/**
	 * @param owners
	 * @param readers
	 */
	public BranchPermissions(final Set<String> owners, final Set<String> readers) {
		super();
		// Nulls are rejected here so the getters, hashCode and equals can use the sets without
		// null checks.
		this.owners = Objects.requireNonNull(owners, "No owner");
		this.readers = Objects.requireNonNull(readers, "No reader");
	}

	/**
	 * @return Permissions without restrictions. Anyone can access.
	 */
	public static BranchPermissions openPermissions() {
		// Passes the shared ALL_USERS_ALLOWED instance itself, because access checks compare it by
		// identity; a different empty set would grant access to no role.
		return new BranchPermissions(IBranchPermissions.ALL_USERS_ALLOWED, IBranchPermissions.ALL_USERS_ALLOWED);
	}

	@Override
	public Set<String> getOwners() {
		return this.owners;
	}

	@Override
	public Set<String> getReaders() {
		return this.readers;
	}

	@Override
	public String toString() {
		return "JsonBranchPermisisons [owner=" + this.owners + ", reader=" + this.readers + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.owners.hashCode();
		result = prime * result + this.readers.hashCode();
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact same class, so a subclass instance is never equal to a
		// BranchPermissions.
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final BranchPermissions other = (BranchPermissions) obj;
		if (!this.owners.equals(other.owners)) {
			return false;
		}
		if (!this.readers.equals(other.readers)) {
			return false;
		}
		return true;
	}

}
