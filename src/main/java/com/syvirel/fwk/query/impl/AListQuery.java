package com.syvirel.fwk.query.impl;

import com.syvirel.fwk.query.IListQuery;

import java.util.List;

public abstract class AListQuery<T> extends AQuery<List<T>> implements IListQuery<T> {

	/** Serialization ID. */
	private static final long serialVersionUID = 6165452500117419457L;

	/**
	 * The first result to retrieve.
	 * This value is hard coded to zero by default.
	 * It can be changed by using the {@link #setFirstResult(int)} method.
	 */
	protected int firstResult;

	/**
	 * The maximum of results to retrieve. By default, there is no limit.
	 */
	protected int maxResults;

	/**
	 * Builds an {@link AListQuery} with the default parameters (first result = 0 and no result limit).
	 */
	protected AListQuery() {
		// The defaults are the sentinels: 0 lets the queryer pick its first result, and -1 means
		// no limit.
		firstResult = IListQuery.FIRST_RESULT_UNDEFINED;
		maxResults = IListQuery.MAX_RESULTS_UNDEFINED;
	}

	/**
	 * Builds an {@link AListQuery} with the given parameters.
	 * @param firstResult the first result to retrieve in the list.
	 * @param maxResults the maximum number of elements to retrieve in the list.
	 */
	protected AListQuery(int firstResult, int maxResults) {
		// Values are stored as given with no range check. A negative value other than the -1
		// sentinel passes through unchanged.
		this.firstResult = firstResult;
		this.maxResults = maxResults;
	}

	/**
	 * The query type, to be provided by subclasses.
	 */
	@Override
	public abstract String getType();



	// Public API

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getFirstResult() {
		return firstResult;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMaxResults() {
		return maxResults;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setFirstResult(int skippedRowCount) {
		this.firstResult = skippedRowCount;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setMaxResults(int resultMax) {
		this.maxResults = resultMax;
	}

	



	@Override
	public int hashCode() {
		// Only the paging fields contribute, so subclass state is ignored unless a subclass
		// overrides this. For example, the defaults (0, -1) give 31 * (31 * 1 + 0) + (-1) = 960.
		final int prime = 31;
		int result = 1;
		result = prime * result + firstResult;
		result = prime * result + maxResults;
		return result;
	}



	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The classes must match exactly, so instances of different subclasses are never equal,
		// even with the same paging.
		if (getClass() != obj.getClass())
			return false;
		AListQuery<?> other = (AListQuery<?>) obj;
		if (firstResult != other.firstResult)
			return false;
		if (maxResults != other.maxResults)
			return false;
		return true;
	}
}
