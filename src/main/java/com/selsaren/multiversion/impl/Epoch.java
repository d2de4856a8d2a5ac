package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;

import java.io.Serializable;

/**
 * An epoch: the identifier of a version in a branch, with the time it was created at.
 */
public class Epoch implements IEpoch, Serializable {

	private static final long serialVersionUID = 1L;

	/** The first epoch of the master branch. */
	public static final IEpoch INITIAL_EPOCH = new Epoch(INITIAL_EPOCH_ID, 0L, MASTER_BRANCH_NAME, false);

	/** The id of the epoch. */
	protected final long id;

	/** The time the epoch was created at. */
	protected final long timestamp;

	/** The branch of the epoch. */
	protected final String branch;

	/** Whether the epoch is a shadow epoch, only seen by its own transaction. */
	protected final boolean shadow;

	/** The name of the epoch, null if it has none. */
	protected volatile String name;

	/**
	 * @param id the id of the epoch
	 * @param timestamp the time the epoch was created at
	 * @param branch the branch of the epoch
	 * @param shadow whether the epoch is a shadow epoch
	 */
	public Epoch(final long id, final long timestamp, final String branch, final boolean shadow) {
		this.id = id;
		this.timestamp = timestamp;
		this.branch = branch;
		this.shadow = shadow;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(final String name) {
		this.name = name;
	}

	@Override
	public long getId() {
		return this.id;
	}

	@Override
	public long getTimestamp() {
		return this.timestamp;
	}

	@Override
	public String getBranch() {
		return this.branch;
	}

	@Override
	public boolean isShadow() {
		return this.shadow;
	}

	@Override
	public int compareTo(final IEpoch other) {
		// Compares ids only, ignoring branch and shadow. Two epochs with id 5 on different
		// branches compare as 0 but are not equal.
		return Long.compare(this.id, other.getId());
	}

	@Override
	public Epoch clone() {
		// The name is not a constructor argument, so it is copied separately.
		final Epoch clone = new Epoch(this.id, this.timestamp, this.branch, this.shadow);
		clone.name = this.name;
		return clone;
	}

	@Override
	public int hashCode() {
		// Shadow is left out, which still gives equal epochs equal hashes, since equals needs the
		// same id and branch.
		return Long.hashCode(this.id) * 31 + this.branch.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Accepts any IEpoch, not only this class.
		if (!(obj instanceof IEpoch)) {
			return false;
		}
		final IEpoch other = (IEpoch) obj;
		// The name plays no part in equality.
		return this.id == other.getId() && this.branch.equals(other.getBranch()) && this.shadow == other.isShadow();
	}

	@Override
	public String toString() {
		// A name, when there is one, is appended in parentheses.
		return toHumanString() + (this.name == null ? "" : " (" + this.name + ")");
	}

}
