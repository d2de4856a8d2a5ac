/*
 * Common contract: convert to a unified query and describe for display.
 */
package com.ixdaro.database.commons.internal.query.runner;

import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;

public interface IRunnableQuery {
	UnifiedApiQuery toUnifiedApiQuery();

	String describe();
}
