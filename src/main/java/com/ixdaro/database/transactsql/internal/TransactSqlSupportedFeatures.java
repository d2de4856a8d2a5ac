/*
 * Immutable feature flags, built with Lombok, read by the dialect and configuration; any flag left
 * unset on the builder is false.
 */
package com.ixdaro.database.transactsql.internal;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

@Builder
@Getter
@Accessors(fluent = true)
public class TransactSqlSupportedFeatures {

	private final boolean supportsApproxDistinctCount;
	private final boolean supportsGreatestAndLeast;
	private final boolean supportsIsNotDistinctFrom;

}
