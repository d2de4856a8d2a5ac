package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IBranchInfo;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The epochs of a branch: the first one, the head, and the last one the branch can hold.
 */
public class BranchInfo implements IBranchInfo {

	/** The name of the branch. */
	protected final String name;

	/** The first epoch of the branch. */
	protected final long start;

	/** The last epoch of the branch, {@link Long#MAX_VALUE} while it is open. */
	protected volatile long end;

	/** The epoch of the head of the branch. */
	protected volatile long head;

	/**
	 * @param name the name of the branch
	 * @param start the first epoch of the branch, which is also its head
	 */
	public BranchInfo(final String name, final long start) {
		this.name = name;
		this.start = start;
		// A new branch's head is its first epoch.
		this.head = start;
		// Long.MAX_VALUE marks the branch as open.
		this.end = Long.MAX_VALUE;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public long getStart() {
		return this.start;
	}

	@Override
	public long getEnd() {
		return this.end;
	}

	/**
	 * @param end the last epoch of the branch
	 */
	public void setEnd(final long end) {
		this.end = end;
	}

	@Override
	public long getHead() {
		return this.head;
	}

	/**
	 * @param head the epoch of the new head of the branch
	 */
	public void setHead(final long head) {
		this.head = head;
	}

	/**
	 * @param branches branches
	 * @return their names, in order
	 */
	public static Set<String> extractBranchNames(final Collection<? extends IBranchInfo> branches) {
		// Keeps the order of the input and drops duplicate names.
		final Set<String> names = new LinkedHashSet<>();
		for (final IBranchInfo info : branches) {
			names.add(info.getName());
		}
		return names;
	}

	@Override
	public String toString() {
		// For example, an open branch starting at 3 with head 7 prints as "name [3, ...] head 7".
		return this.name + " [" + this.start + ", " + (this.end == Long.MAX_VALUE ? "..." : this.end) + "] head " + this.head;
	}

}
