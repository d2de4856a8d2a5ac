package com.selsaren.multiversion.squash;

import gnu.trove.map.TIntLongMap;

/**
 * Transition for a long array version.
 */
public interface ILongArrayTransition {

	/**
	 * Returns the version.
	 *
	 * @return the version
	 */
	ISquashableLongArrayVersion getVersion();

	/**
	 * Return the delta to transform the base {@link #getVersion() version}
	 * into the child {@link ISquashableLongArrayVersion version}.
	 *
	 * @return the transition of this version
	 */
	TIntLongMap getDelta();

}
