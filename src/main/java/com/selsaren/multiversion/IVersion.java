package com.selsaren.multiversion;

/**
 * Represent a version of a {@link IMultiVersion}.
 *
 */
public interface IVersion {

	/**
	 *
	 * @return the epoch of this version. Should never be <code>null</code>.
	 */
	IEpoch getEpoch();

	/**
	 * @return the ID of the current epoch.
	 */
	default long getEpochId() {
		// Requires getEpoch to be non-null; otherwise this throws NullPointerException.
		return getEpoch().getId();
	}

}
