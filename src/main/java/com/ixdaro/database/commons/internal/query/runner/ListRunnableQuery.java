/*
 * Wraps a list query with its parameters, a dictionarized-values flag and an optional timeout,
 * converting query, parameters and timeout into a unified query.
 */
package com.ixdaro.database.commons.internal.query.runner;

import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Map;

import lombok.Data;
import lombok.RequiredArgsConstructor;

@Data
@RequiredArgsConstructor
public class ListRunnableQuery implements IRunnableQuery {

	private final ListQuery query;
	private final Map<String, Object> parameters;
	private final boolean dictionarizedValues;
	@Nullable
	private final Duration timeout;

	@Override
	public UnifiedApiQuery toUnifiedApiQuery() {
		// dictionarizedValues is not passed to the unified query; it shows only through this
		// object's accessors and describe().
		return UnifiedApiQuery.from(getQuery(), getParameters(), getTimeout());
	}

	@Override
	public String describe() {
		return getClass().getSimpleName()
				+ "(query=" + query.describe()
				+ ", parameters=" + parameters
				+ ", dictionarizedValues=" + dictionarizedValues
				+ ", timeout=" + timeout
				+ ")";
	}
}
