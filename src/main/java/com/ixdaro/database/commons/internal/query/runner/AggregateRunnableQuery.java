/*
 * Holds an aggregate query with its parameters, an optional timeout, a supplier of result trackers
 * and a heavy-load flag, and turns query, parameters and timeout into a unified query.
 */
package com.ixdaro.database.commons.internal.query.runner;

import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Map;
import java.util.function.Supplier;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Data
@RequiredArgsConstructor
public class AggregateRunnableQuery implements IRunnableQuery {

	private final AggregateQuery query;
	private final Map<String, Object> parameters;
	@Nullable
	private final Duration timeout;
	@ToString.Exclude
	private final Supplier<? extends IRetrievalResultTracker> sizeTracker;
	private final boolean heavyLoadQuery;

	@Override
	public UnifiedApiQuery toUnifiedApiQuery() {
		// Only query, parameters and timeout go into the unified query; the tracker supplier and
		// heavy-load flag stay on this object for callers.
		return UnifiedApiQuery.from(getQuery(), getParameters(), getTimeout());
	}

	@Override
	public String describe() {
		return getClass().getSimpleName()
				+ "(query=" + query.describe()
				+ ", parameters=" + parameters
				+ ", timeout=" + timeout
				+ ", heavyLoadQuery=" + heavyLoadQuery
				+ ")";
	}
}
