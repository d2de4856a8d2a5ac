package com.selsaren.multiversion;

import com.selsaren.multiversion.squash.ISquashableVersion;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * <p>
 * Responsible for creating and handling {@link IVersionHistory version histories}, which contain
 * all the data/versions and their associated {@link IEpoch} for a given
 * {@link IMultiVersion multi version object}.
 * </p>
 * <p>
 * Allows {@link IMultiVersion multi version object} to create and release version histories and
 * epochs. Squashes versions if needed, i.e. if the history of their versions gets too long and
 * too heavy in memory.
 * </p>
 * <p>
 * Broadcasts each post commit event, enabling each managed {@link IEpoch epoch} to agree on and
 * apply post commit actions.
 * </p>
 *
 */
public interface IEpochManager {

	/** Unique identifier of the object. */
	String IDENTIFIER = "Epoch Manager";

	/**
	 * Instructs to release all ressources held (epochs, versions, etc.) for this history.
	 * Must be called only once.
	 *
	 * @param multiVersionId the multi-version id.
	 *
	 * Does nothing if the history is already closed.
	 * Might other history contain some {@link IMultiVersion multi version object} that point to the closed history, this might crash the object.
	 */
	void releaseHistory(String multiVersionId);

	/**
	 * Release a specific epoch chunk. Allows to release a pool a given range of epochs in a branch.
	 *
	 * @param branch The branch to trim
	 * @param from The first epoch to remove
	 * @param to The last epoch to remove
	 *
	 * @throws IllegalArgumentException If the remove rule is not valid: illegal format or denotes a master epoch
	 */
	void releaseEpochs(String branch, long from, long to) throws IllegalArgumentException;

	/**
	 * @return List of branches managed within this history.
	 */
	Set<String> getBranches();

	/**
	 * Remove a branch from this {@link IMultiVersion}. This involves removing all the epoch within its range.
	 *
	 * @param branch The branch to remove. Should not be the {@link IEpoch#MASTER_BRANCH_NAME}.
	 */
	void releaseBranch(String branch);

	/**
	 * @return The root history.
	 */
	IEpochHistory getRootHistory();

	/**
	 * @return the histories registered in this manager.
	 */
	Map<String, ? extends IEpochHistory> getHistories();

	/**
	 * creates or reattach a history for a {@link com.selsaren.multiversion.IMultiVersion},
	 * and instantiates it within the current data model.
	 *
	 * @param shadowAware whether the history is aware of shadow epochs
	 * @param identifier identifier of the history
	 * @param handler handler of the version lifecycle events
	 *
	 * @return the associated history
	 */
	<V extends ISquashableVersion<V>> IVersionHistory<V> createVersionHistory(boolean shadowAware, IHasId identifier, IVersionLifecycleHandler<V> handler);

	/**
	 * Allow to discard versions manually.
	 * An implementation is free to ignore them because the {@link IEpochManagementPolicy} is designed for that.
	 * But having this exposed would allow other implementation or tests to cleanup the versions.
	 */
	void discard();

	/**
	 * <p>Forcefully discard all epochs that can be, even if they are still tracked in version history.</p>
	 *
	 */
	void forceDiscardEpochs(Predicate<IHistoryNode> predicate);

	/**
	 * Callbacks for version and branch lifecycle events. Every method defaults to doing nothing,
	 * so implementations override only the events they need.
	 */
	static interface IVersionLifecycleHandler<V extends IVersion> {
		default void afterRelease(V t) {}
		default void branchCreated(String newBranch) {}
		default void branchReleased(String name) {}
		default void onDiscard(V version) {}
	}

}
