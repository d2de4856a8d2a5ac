package com.syvirel.fwk.query;

import com.syvirel.fwk.IAgent;

import java.util.List;

/**
 * A continuous query enables to receive result updates from an existing query.
 * A continuous query is attached to an {@link IContinuouslyQueryable} : registration/deregistration
 * method should be exposed by the implementation of this interface so that registration :
 * <ul>
 * <li> will trigger a notification to concerned listeners upon registration</li>
 * <li> will stop listening for updates from event source, releasing associated resources, upon deregistration</li>
 * </ul>
 *
 * @param <R> the type of query definition to be updated
 * @param <U> the type of query definition to be updated
 */
public interface IContinuousQuery<R, U extends IContinuousQueryUpdate<R>> extends IAgent {

	/**
	 * @return the identifier name of this continuous query.
	 * The name should be unique and is used by client to retrieve a running query.
	 */
	public String getName();

	/**
	 * @return the original query definition
	 */
	public IQuery<R> getQuery();

	/**
	 * @return the registered listeners. For consistency purpose modification
	 * 		   should be done through add/remove API.
	 */
	public List<? extends IContinuousQueryListener<R, U>> getListeners();

	/**
	 * Add a listener if not already present
	 * @param listener the valid listener to be added
	 */
	public void addListener(IContinuousQueryListener<R, U> listener);

	/**
	 * Remove a registered listener if present
	 * @param listener the listener to remove
	 */
	public void removeListener(IContinuousQueryListener<R, U> listener);

	/**
	 * Removes all registered listeners.
	 * @return the registered listeners (for informational purpose)
	 */
	public List<? extends IContinuousQueryListener<R, U>> removeAllListeners();

	/**
	 * @return the current computed view (result) for the continuous query.
	 * 		   It may differ from the view represented by all previous updates
	 * 		   if an update is in the process of being applied and listeners have
	 * 		   not notified yet.
	 * @see {@link IContinuousQuery#addListener(IContinuousQueryListener)} to listen for updates.
	 */
	public R currentView() throws QueryException;
}
