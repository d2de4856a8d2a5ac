package com.syvirel.fwk.query;

/**
 * A listener for an {@link IContinuousQuery}
 * A listener listens for changes (updates) in the result of the query.
 *
 * @param <R> the type of query definition to be updated
 * @param <U> the type of query definition to be updated
 */
public interface IContinuousQueryListener<R, U extends IContinuousQueryUpdate<R>> {

	/**
	 * This event occurs when a listener is registered with a continuous query.
	 * This is an opportunity to perform initialization steps prior to receiving query updates
	 * @param continuousQuery the newly registered query. Gives opportunity to log an message or retrieve current view.
	 */
	public default void registration(IContinuousQuery<? extends R, ? extends U> continuousQuery) {};

	/**
	 * This event is should the complementary operation of registration : this will occur when a continuous query is unregistered
	 * and should lead to total cleanup.
	 * @param continuousQuery the unregistered query.
	 */
	public default void deregistration(IContinuousQuery<? extends R, ? extends U> continuousQuery) {};

	/**
	 * @param queryable the queryable for which maps where reset
	 * @param topologyChanged if true events could have been lost during the reset operation and listeners should
	 * 		consider their state to be stale and reset/reinitialize. If true this may happen before a number of
	 * 		#viewUpdated events. An intialisation should only be performed after all #viewUpdated events are received.
	 * @param continuousQuery the concerned continuous query
	 */
	public default void reset(
		IContinuouslyQueryable queryable,
		boolean topologyChanged,
		IContinuousQuery<? extends R, ? extends U> continuousQuery) {
		// By default a reset is treated as a deregistration, whatever topologyChanged says. A
		// listener that overrides only deregistration therefore gets the same cleanup on reset.
		// Override this to keep state when topologyChanged is false and no events were lost.
		deregistration(continuousQuery);
    }

	/**
	 * @param continuousQueryUpdate the update.
	 */
	public void viewUpdated(U continuousQueryUpdate);
}
