package com.selsaren.multiversion;

/**
 * Procedure executed on the nodes of a version history.
 *
 */
@FunctionalInterface
public interface INodeProcedure<N extends IVersionNode<? extends IVersion, N>> {

	/**
	 * @param node the current version.
	 * @return whether to keep traversing the nodes.
	 */
	boolean execute(N node);
}
