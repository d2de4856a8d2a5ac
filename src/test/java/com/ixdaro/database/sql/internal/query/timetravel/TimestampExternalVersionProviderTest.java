package com.ixdaro.database.sql.internal.query.timetravel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaro.time.ITimeSupplier;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * The point in time the queries of a version read the external tables at.
 */
class TimestampExternalVersionProviderTest {

	/** Current time of the clock of the provider. */
	private final AtomicReference<Instant> now = new AtomicReference<>();

	/** Last update time the external database reports. */
	private final AtomicReference<Instant> lastUpdate = new AtomicReference<>();

	/**
	 * Built in a field initializer, so each call reads now and lastUpdate as they stand at that
	 * moment. The update-time function ignores the tables it is given.
	 */
	private final TimestampExternalVersionProvider provider = new TimestampExternalVersionProvider(
			List.of(),
			tables -> new TimeTravelExternalTimestampInformation(this.lastUpdate.get()),
			new ITimeSupplier() {
				@Override
				public long currentTimeMillis() {
					return TimestampExternalVersionProviderTest.this.now.get().toEpochMilli();
				}

				@Override
				public void sleep(final long millis) {
					// The provider must not sleep in these tests.
					throw new UnsupportedOperationException();
				}
			});

	/**
	 * Versions are taken at the last noon or midnight UTC, two minutes of clock lag aside, unless the
	 * external data was updated later; once the external data changes under a version, that version
	 * is kept.
	 */
	@Test
	void readsAtTheLastHalfDayAndPinsStaleVersions() {
		// an external update after the last half day is read
		this.now.set(Instant.parse("2024-05-10T14:30:00Z"));
		// At 14:30 the last half day began at 12:00. The update at 13:00 is later, so it is the
		// time read.
		this.lastUpdate.set(Instant.parse("2024-05-10T13:00:00Z"));
		assertReadsAt("2024-05-10T13:00:00Z");

		// within the same half day, the version is kept
		this.now.set(Instant.parse("2024-05-10T23:59:00Z"));
		assertReadsAt("2024-05-10T13:00:00Z");

		// the next half day, with no external update, moves on once the clock lag has passed
		this.now.set(Instant.parse("2024-05-11T00:01:00Z"));
		// 00:01 less the two minutes of lag is 23:59, which is still the previous half day.
		assertReadsAt("2024-05-10T13:00:00Z");
		this.now.set(Instant.parse("2024-05-11T00:05:00Z"));
		// 00:05 less two minutes is past midnight, and the 13:00 update is older, so midnight is
		// read.
		assertReadsAt("2024-05-11T00:00:00Z");

		// an external update under the version pins it for good
		this.now.set(Instant.parse("2024-05-11T12:30:00Z"));
		this.lastUpdate.set(Instant.parse("2024-05-11T12:10:00Z"));
		// The 12:10 update came after the version at midnight, so that version is kept instead of
		// moving to 12:00.
		assertReadsAt("2024-05-11T00:00:00Z");
		this.now.set(Instant.parse("2024-05-12T01:00:00Z"));
		assertReadsAt("2024-05-11T00:00:00Z");
	}

	private void assertReadsAt(final String instant) {
		assertEquals(Instant.parse(instant), this.provider.takeTimeTravelInformationSnapshot().getTimestampForSelectQuery());
	}
}
