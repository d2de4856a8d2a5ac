package com.selsaren.multiversion.squash;

import com.ixdaro.mvcc.internal.structure.IVersionTreeRewriting;
import com.selsaren.index.ILongArray;
import com.selsaren.index.ILongArrayVersion;
import com.selsaren.multiversion.IEpoch;

/**
 * Interface for managed {@link ILongArrayVersion long arrays versions} that
 * support squashing.
 *
 */
public interface ISquashableLongArrayVersion extends ILongArrayVersion, ISquashableVersion<ISquashableLongArrayVersion> {

	/**
	 * Return the base for this version.
	 *
	 * @return the base of this version
	 */
	ILongArray getBase();

	/**
	 * Returns the transition of this version.
	 *
	 * @return the transition of this version
	 */
	ILongArrayTransition getTransition();

	/**
	 * Rebuild the whole tree for all versions after this one.
	 */
	void squashAllAfter();

	/**
	 * Mark this version as the oldest present in this version's tree.
	 */
	void markAsOldestVersion();

	/**
	 * Narrows the return type so that a rewritten long array version can still be squashed.
	 * Implementations move this version onto the given target structure, using the rewrite
	 * context.
	 */
	@Override
	ISquashableLongArrayVersion rewrite(IEpoch toStructure, IVersionTreeRewriting.IVersionRewriteContext versionTreeRewriting);

}
