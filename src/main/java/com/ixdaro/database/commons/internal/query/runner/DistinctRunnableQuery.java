/*
 * Wraps a distinct query with its named parameters and an optional timeout, converting all three
 * into a unified query and a readable description.
 */
package com.ixdaro.database.commons.internal.query.runner;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Map;

import lombok.Data;
import lombok.RequiredArgsConstructor;

@Data
@RequiredArgsConstructor
public class DistinctRunnableQuery implements IRunnableQuery {

	private final DistinctQuery query;
	private final Map<String, Object> parameters;
	/**
	 * May be null, which describe() prints as "null".
	 */
	@Nullable
	private final Duration timeout;

	@Override
	public UnifiedApiQuery toUnifiedApiQuery() {
		return UnifiedApiQuery.from(getQuery(), getParameters(), getTimeout());
	}

	@Override
	public String describe() {
		return getClass().getSimpleName()
				+ "(query=" + query.describe()
				+ ", parameters=" + parameters
				+ ", timeout=" + timeout
				+ ")";
	}
}
