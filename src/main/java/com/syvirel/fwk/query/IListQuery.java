package com.syvirel.fwk.query;

import java.util.List;

/**
 * A list query retrieve multiple results. The results are a list. Methods
 * are provided that permit to configure the number of results fetched by each execution.
 *
 */
public interface IListQuery<T> extends IQuery<List<T>> {

	/** Special value for the property "First Result".
	 * Indicates that the remote queryer should create its default first result. */
	public static final int FIRST_RESULT_UNDEFINED = 0;
	
	/** Special value for the property "Max Results".
	 * Indicates that no limit is set to the maximum number of results.*/
	public static final int MAX_RESULTS_UNDEFINED = -1;
	
	/**
	 * Sets the zero-based index of the first result to access.
	 * @param skippedRowCount the first result to access
	 */
	public void setFirstResult(int skippedRowCount);

	/**
	 * @return the zero-based index of the first result to access.
	 */
	public int getFirstResult();

	/**
	 * Sets the maximum number of results to retrieve.
	 * @param resultMax the maximum number of results to retrieve
	 */
	public void setMaxResults(int resultMax);

	/**
	 * @return the maximum number of results to retrieve.
	 */
	public int getMaxResults();
}
