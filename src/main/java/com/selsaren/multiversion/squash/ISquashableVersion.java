package com.selsaren.multiversion.squash;

import com.ixdaro.mvcc.internal.structure.IVersionTreeRewriting;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersion;

import java.util.Set;

/**
 * A version that can absorb the versions older than itself.
 *
 * @param <V> the type of the versions
 */
public interface ISquashableVersion<V extends ISquashableVersion<V>> extends IVersion {

	/**
	 * Removes the versions strictly between the given one and this one.
	 *
	 * @param before the version to keep before this one, null to absorb every older version
	 * @param forcefullyDiscardedVersions the versions discarded on the way
	 */
	void squash(V before, Set<V> forcefullyDiscardedVersions);

	/**
	 * @param toStructure the epoch of the new version
	 * @param versionTreeRewriting the context of the rewriting
	 * @return this version rewritten at the given epoch
	 */
	V rewrite(IEpoch toStructure, IVersionTreeRewriting.IVersionRewriteContext versionTreeRewriting);

}
