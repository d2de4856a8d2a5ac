package com.ixdaro.database.commons.api.settings;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;

import java.time.Duration;

/**
 * Settings related to timetravel queries
 *
 */
public interface IDirectQueryTimeTravelSettings {

	/**
	 * Default value for {@link #useTimeTravel()}.
	 *
	 * @deprecated use {@link #useTimeTravel()}
	 */
	@Deprecated(since = "6.0.9", forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "For some databases, it's not a boolean")
	boolean DEFAULT_USE_TIME_TRAVEL = true;

	/**
	 * Shares its value with the query utility limit, so changing that limit also changes this
	 * default for time-travel discovery.
	 */
	Duration DEFAULT_EXTERNAL_DATABASE_TIME_TRAVEL_DISCOVERY_TIMEOUT = DatabaseQueryUtil.DEFAULT_EXTERNAL_DATABASE_TIME_TRAVEL_DISCOVERY_TIMEOUT_LIMIT;

	/** Whether the connector supports the time-travel feature */
	boolean useTimeTravel();

}
