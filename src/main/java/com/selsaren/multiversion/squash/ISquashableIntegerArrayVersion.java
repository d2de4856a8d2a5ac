package com.selsaren.multiversion.squash;

import com.ixdaro.mvcc.internal.structure.IVersionTreeRewriting;
import com.selsaren.index.IIntegerArray;
import com.selsaren.index.IIntegerArrayVersion;
import com.selsaren.multiversion.IEpoch;

/**
 * Interface for managed {@link IIntegerArrayVersion integer arrays versions} that support squashing.
 */
public interface ISquashableIntegerArrayVersion
		extends IIntegerArrayVersion, ISquashableVersion<ISquashableIntegerArrayVersion> {

	/**
	 * Return the base for this version.
	 *
	 * @return the base of this version
	 */
	IIntegerArray getBase();

	/**
	 * Returns the transition of this version.
	 *
	 * @return the transition of this version
	 */
	IIntegerArrayTransition getTransition();

	/**
	 * Rebuild the whole tree for all versions after this one.
	 */
	void squashAllAfter();

	/**
	 * Mark this version as the oldest present in this version's tree.
	 */
	void markAsOldestVersion();

	/**
	 * Narrows the return type so that a rewritten integer array version can still be squashed.
	 * Implementations move this version onto the given target structure, using the rewrite
	 * context.
	 */
	@Override
	ISquashableIntegerArrayVersion rewrite(IEpoch toStructure, IVersionTreeRewriting.IVersionRewriteContext versionTreeRewriting);

}
