package com.ixdaro.database.sql.internal.query.timetravel;

import java.time.Instant;

import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Container for the timestamp set every time the external database is updated
 *
 */
@Value
@NonFinal
public class TimeTravelExternalTimestampInformation {



	/**
	 * The timestamp set by the external database during the last update.
	 * This value is used to determine whether the external database was updated or not.
	 *
	 */
	Instant externalUpdateTimestamp;
}
