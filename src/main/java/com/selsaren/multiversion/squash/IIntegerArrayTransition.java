package com.selsaren.multiversion.squash;

import gnu.trove.map.TIntIntMap;

/**
 * Transition for an integer array version.
 */
public interface IIntegerArrayTransition {

	/**
	 * Returns the version.
	 *
	 * @return the version
	 */
	ISquashableIntegerArrayVersion getVersion();

	/**
	 * Return the delta to transform the base {@link #getVersion() version}
	 * into the child {@link ISquashableIntegerArrayVersion version}.
	 *
	 * @return the transition of this version
	 */
	TIntIntMap getDelta();

}
