package com.selsaren.multiversion;

/**
 * A node of a linked version history, pointing to the previous node.
 *
 * @param <V> the type of the versions
 * @param <N> the type of the nodes
 */
public interface IVersionNode<V extends IVersion, N extends IVersionNode<V, N>> {

	/**
	 * @return the version, null if it was garbage collected
	 */
	V get();

	/**
	 * @return the version, strongly held until it is released
	 */
	V getVersion();

	/**
	 * @return the previous node, null for the oldest one
	 */
	N getPrevious();

	/**
	 * Releases the version of the node.
	 */
	void clear();

	/**
	 * @return the history node of the version
	 */
	IHistoryNode getHistoryNode();

}
