package com.selsaren.multiversion;

import com.syvirel.fwk.IClone;

import java.util.Map;

/**
 * Protected part of the interface epoch manager.
 * Allows to create and discard epochs.
 * But prevents the user from having control on this process.
 *
 */
public interface IAdvancedEpochManager extends IClone<IAdvancedEpochManager>, IEpochManager {

	/**
	 * Handles post commit all the objects that are sensitive to this commit.
	 * @param epoch the new current epoch
	 */
	void onCommit(final IEpoch epoch);

	/**
	 * Starts the underlying discard thread.
	 */
	void start();

	/**
	 * @return true if the discard thread is active.
	 */
	boolean isStarted();

	/**
	 * Stops the underlying discard thread.
	 */
	void stop();

	/**
	 * Overridden only to narrow the return type to a version history.
	 */
	@Override
	public IVersionHistory<?> getRootHistory();

	/**
	 * Overridden only to narrow the value type to version histories.
	 */
	@Override
	public Map<String, ? extends IVersionHistory<?>> getHistories();

}
