package com.selsaren.multiversion;

/**
 * The head of a branch.
 *
 * @param <V> the type of the versions
 */
public interface IHeadInfo<V extends IVersion> {

	/**
	 * @return the branch
	 */
	String getBranch();

	/**
	 * @return the version at the head of the branch
	 */
	V getHead();

}
