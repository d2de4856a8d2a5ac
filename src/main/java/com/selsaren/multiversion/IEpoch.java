package com.selsaren.multiversion;

import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.syvirel.fwk.IClone;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;

import java.util.Collections;
import java.util.Set;

/**
 * Object used by {@link IMultiVersion} and {@link IEpochManager} to track the current state and version
 * of the data store.
 *
 */
public interface IEpoch extends IClone<IEpoch>, Comparable<IEpoch> {

	/** ID of the first epoch */
	long INITIAL_EPOCH_ID = 0;
	/** Null epoch */
	long NULL_EPOCH_ID = -1;
	/** The default master branch name */
	String MASTER_BRANCH_NAME = PropertyRegistry.getString(IxdaRoProperty.MASTER_BRANCH_NAME_PROPERTY, "master");
	/** The default branch to query into on queries*/
	Set<String> DEFAULT_BRANCHES = Collections.singleton(MASTER_BRANCH_NAME);

	/**
	 * @return the name of this epoch
	 */
	String getName();

	/**
	 * @param name tag this epoch
	 */
	void setName(String name);

	/**
	 * @return the epoch number of this epoch
	 */
	long getId();

	/**
	 * @return the timestamp of this epoch creation
	 */
	long getTimestamp();

	/**
	 * @return the branch this epoch belongs to
	 */
	String getBranch();

	/**
	 * @return true if the epoch is a shadow epoch
	 */
	boolean isShadow();

	/**
	 *
	 * @return a human-readable string of this epoch
	 */
	default String toHumanString() {
		// Shadow epochs are wrapped in asterisks: for example "*master:5*" for a shadow epoch and
		// "master:5" otherwise.
		if (isShadow()) {
			return "*" + getBranch() + ":" + getId() + "*";
		} else {
			return getBranch() + ":" + getId();
		}
	}

	/**
	 * Parse a description of ranges of versions.
	 * @param epochsRangesStr Description string. Example: "15,18-20,24".
	 * @return Array of longs containing all the versions of interest.
	 */
	static long[] parseVersionsRanges(final String epochsRangesStr) {
		// Example: "15,18-20,24" gives [15, 18, 19, 20, 24]. Entries stay in input order and
		// duplicates are kept.
		final String[] epochsRanges = epochsRangesStr.split(",");
		final TLongList epochs = new TLongArrayList(epochsRanges.length);
		for (int i = 0; i < epochsRanges.length; i++) {
			// A leading minus also splits here, so a negative value such as "-5" yields an empty
			// first part, and parsing that part throws NumberFormatException.
			final String[] range = epochsRanges[i].split("-");
			if (range.length > 1) {
				// Input such as "1-2-3" is rejected instead of having its extra bounds ignored.
				if (range.length > 2) {
					throw new IllegalArgumentException("The argument " + epochsRanges[i] + " is invalid. Please use only one dash (-)");
				}
				// Range bounds are parsed as int while single values are parsed as long, so a
				// range bound beyond the int range throws NumberFormatException.
				final int limit0 = Integer.parseInt(range[0]);
				final int limit1 = Integer.parseInt(range[1]);
				// Bounds may come in either order: "20-18" gives the same 18, 19, 20 as "18-20".
				long node = Math.min(limit0, limit1);
				final long maxNode = Math.max(limit0, limit1);
				while (node <= maxNode) {
					epochs.add(node);
					node++;
				}
			} else {
				// An empty entry, as in "1,,2", throws NumberFormatException here.
				epochs.add(Long.parseLong(epochsRanges[i]));
			}
		}

		return epochs.toArray();
	}
}
