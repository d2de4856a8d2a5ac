/*
 * Exposes a prepared query's parameter names and the format of its results.
 */
package com.ixdaro.database.api.query;

import java.util.List;

public interface IPreparedQuery {
	List<String> getParameterNames();

	IQueryResultFormat getQueryResultFormat();
}
