package com.ixdaro.mvcc.internal.structure;

/**
 * The rewriting of a tree of versions onto a new version structure.
 */
public interface IVersionTreeRewriting {

	/**
	 * What a version needs while it is rewritten: the already rewritten bases and versions.
	 */
	interface IVersionRewriteContext {

		/**
		 * Returns the rewritten counterpart of a base.
		 *
		 * @param base the base of the version being rewritten
		 * @param <B> the type of the base
		 * @return the rewritten base
		 */
		<B> B getRewrittenBase(B base);

		/**
		 * Returns the rewritten counterpart of the version a transition leads to.
		 *
		 * @param version the version the transition leads to
		 * @param <V> the type of the version
		 * @return the rewritten version
		 */
		<V> V getRewrittenVersionForTransition(V version);
	}
}
