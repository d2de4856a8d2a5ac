package com.syvirel.fwk.logging;

/**
 * Timing data for one query, passed to each IQueryTimingHandler.
 */
public interface IQueryTiming {

	/**
	 * @return String representation of the query type
	 */
	public String getType();

	/**
	 * @param queryType String representation of the query type
	 */
	public void setType(String queryType);

	/**
	 * @return true if the query is realtime, false otherwise
	 */
	public boolean isRealtime();

}
