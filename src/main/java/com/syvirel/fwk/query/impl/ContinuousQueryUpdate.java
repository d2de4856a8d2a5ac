package com.syvirel.fwk.query.impl;

import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuousQueryUpdate;

/**
 * An immutable holder for one diff. All fields are final and are returned exactly as passed, with
 * no null check.
 */
public class ContinuousQueryUpdate<R> implements IContinuousQueryUpdate<R> {

	/** The continuous query that generated the update. */
    protected final IContinuousQuery<R, ?> continuousQuery;
	/** The optional event that occurred before update. */
	protected final Object event;
	/** The diff (added). */
	protected final R added;
	/** The diff (removed). */
	protected final R removed;
	/** The diff (refreshed). */
	protected final R refreshed;
	
	/**
	 * Create an update with all required parameters.
	 * @param continuousQuery the continuous query that generated the update
	 * @param event the event that occurred before update
	 * @param added the view diff (added)
	 * @param removed the view diff (removed)
	 * @param refreshed the view diff (refreshed)
	 */
	public ContinuousQueryUpdate(
			final IContinuousQuery<R, ?> continuousQuery,
			final Object event,
			final R added,
			final R removed,
			final R refreshed) {
		this.continuousQuery = continuousQuery;
		this.event = event;
		this.added = added;
		this.removed = removed;
		this.refreshed = refreshed;
	}
	
	public ContinuousQueryUpdate(
			final IContinuousQuery<R, ?> continuousQuery,
			final Object event,
			final R added,
			final R removed) {
		// Updates built without a refreshed part return null from getRefreshed, not an empty R, so
		// listeners must check for null.
		this(continuousQuery, event, added, removed, null);
	}

	@Override
    public IContinuousQuery<R, ?> getContinuousQuery() {
        return this.continuousQuery;
    }

	@Override
    public Object getEvent() {
        return this.event;
    }

	@Override
	public R getAdded() {
		return this.added;
	}

	@Override
	public R getRemoved() {
		return this.removed;
	}

	@Override
	public R getRefreshed() {
		return refreshed;
	}

}
