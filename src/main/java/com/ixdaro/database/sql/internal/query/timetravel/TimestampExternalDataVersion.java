package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.schema.IExternalTable;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;

import java.time.Instant;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Concrete version of an external table that refers to a version based on
 * the last time the external database was updated
 *
 */
@EqualsAndHashCode
public class TimestampExternalDataVersion implements ITimeTravelInformation {



	/**
	 * The last update registered on the external database
	 */
	private final TimeTravelExternalTimestampInformation externalUpdateInfo;

	/**
	 * A timestamp that can be used in the {@code as of} clause of a query on the external database.
	 */
	@Getter
	private final Instant timestampForSelectQuery;

	/**
	 * Keeps the fetched update info so later fetches can be compared against it to detect an
	 * external update.
	 */
	public TimestampExternalDataVersion(
			final Instant timestampForSelectQuery,
			final TimeTravelExternalTimestampInformation externalUpdateInfo
	) {
		this.externalUpdateInfo = externalUpdateInfo;
		this.timestampForSelectQuery = timestampForSelectQuery;
	}

	@Override
	public boolean supportTimeTravelForTable(final IExternalTable table) {
		// Only named external tables can be queried at a point in time; every other table kind
		// reads current data.
		return table instanceof NamedExternalTable;
	}

	/**
	 * @param other
	 * 		a {@link TimeTravelExternalTimestampInformation}
	 * @return
	 * 		Whether the provided information corresponds to the same latest update timestamp
	 */
	public boolean isSameExternalTimestamp(final TimeTravelExternalTimestampInformation other) {
		// Throws a NullPointerException if the stored update timestamp is null.
		return this.externalUpdateInfo.getExternalUpdateTimestamp().equals(other.getExternalUpdateTimestamp());
	}


}
