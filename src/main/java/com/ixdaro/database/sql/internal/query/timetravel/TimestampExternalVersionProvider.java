package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.time.ITimeSupplier;
import com.ixdaro.time.impl.SystemTimeSupplier;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * A {@link ITimeTravelService.ITimestampTimeTravelService} that relies on
 * a timestamp set every time the external database is updated.
 *
 * @implNote By default, the timestamp used by {@link #takeTimeTravelInformationSnapshot()} is at 12:00:00 or 00:00:00 UTC.
 * This allows to get the same time travel version for many queries and thus take
 * advantage of the caching of the query results.
 * However, if the timestamp of the last external update is more recent than this default timestamp,
 * the default timestamp (either at UTC 12:00:00 or 00:00:00) is replaced by the timestamp of the external update.
 */
public class TimestampExternalVersionProvider extends ATimeTravelExternalInfoProvider implements ITimeTravelService.ITimestampTimeTravelService {


	/**
	 * The fetcher used to retrieve time travel information
	 *
	 */
	private final ITimeTravelTimestampFetcher timestampFetcher;

	/**
	 * Supplier of the current time
	 *
	 */
	private final ITimeSupplier timeSupplier;

	/**
	 * The last version that was fetched
	 *
	 */
	private final AtomicReference<TimestampExternalDataVersion> cachedInfo = new AtomicReference<>(null);

	/**
	 * Whether it has been detected that the last version fetched by this service is not valid anymore.
	 * As soon as this boolean goes to false, the service always returns the same version of the external database.
	 *
	 */
	private volatile boolean isLatestExternalVersion = true;

	/**
	 * Logger to warn the user of the stale version
	 *
	 */
	private static final Logger LOGGER = Logger.getLogger(TimestampExternalVersionProvider.class.getName());

	/**
	 * Margin removed from the current time when selecting a new timestamp
	 *
	 */
	private static final Duration CLOCK_LAG_MARGIN = Duration.ofMinutes(2);


	/**
	 * Constructor with a custom time supplier
	 *
	 *
	 */
	TimestampExternalVersionProvider(
			final Collection<NamedExternalTable> tableNames,
			final ITimeTravelTimestampFetcher timestampFetcher,
			final ITimeSupplier timeSupplier
	) {
		// Lets tests supply a controlled clock.
		super(tableNames);
		this.timestampFetcher = timestampFetcher;
		this.timeSupplier = timeSupplier;

	}

	public TimestampExternalVersionProvider(
			final Collection<NamedExternalTable> tableNames,
			final ITimeTravelTimestampFetcher timestampFetcher
	) {
		this(tableNames, timestampFetcher, SystemTimeSupplier.INSTANCE);
	}

	/**
	 * Returns the cached version, refreshing it first if none exists yet or if
	 * the last noon or midnight UTC before the current time is after the cached timestamp.
	 * Once the external database is detected as updated, the cached version is kept.
	 */
	@Override
	public TimestampExternalDataVersion takeTimeTravelInformationSnapshot() {
		// Lock-free fast path; only when a refresh looks needed does it enter the synchronized
		// update.
		TimestampExternalDataVersion currentVersion = this.cachedInfo.get();
		if (currentVersion == null || shouldTryRefreshTimestamp(currentVersion)) {
			// May do nothing if another thread refreshed first, hence the re-read below.
			this.updateInfo(tableNames);
		}
		currentVersion = this.cachedInfo.get();
		return currentVersion;
	}

	/**
	 * Synchronized so that concurrent callers fetch from the external database at most once per
	 * refresh.
	 */
	private synchronized void updateInfo(final Collection<NamedExternalTable> externalTables) {
		final TimestampExternalDataVersion currentInfo = this.cachedInfo.get();

		// It may happen that the cached timestamp has been updated
		// during the time spent awaiting on synchronization.
		// If this is the case, then the cached info is up-to-date unless
		// the service has been invalidated
		if (currentInfo == null) {
			// This is the first time the cached timestamp is initialized
			this.cachedInfo.set(this.init(externalTables));
		}
		else if (this.shouldTryRefreshTimestamp(currentInfo)) {
			// Checked again under the lock because another thread may already have advanced the
			// cached timestamp.
			this.cachedInfo.set(refreshInfoIfPossible(externalTables, currentInfo));
		}
	}

	/**
	 * The first fetch cannot detect staleness, so it always selects a timestamp.
	 */
	private TimestampExternalDataVersion init(final Collection<NamedExternalTable> externalTables) {
		final TimeTravelExternalTimestampInformation latestExternalUpdateInfo = this.timestampFetcher.fetchTimeTravelInformation(externalTables);
		return selectNewTimestamp(latestExternalUpdateInfo);
	}

	/**
	 * Refresh the time travel info if it is possible given:
	 * <ul>
	 *     <li>The latest known external version. It the latest version is not the one returned by the
	 *     {@link #timestampFetcher}, this service is invalidated and so we cannot refresh the provided info.
	 *     </li>
	 * </ul>
	 */
	private TimestampExternalDataVersion refreshInfoIfPossible(
			final Collection<NamedExternalTable> externalTables,
			final TimestampExternalDataVersion currentlyCachedInfo
	) {
		// Unreachable from updateInfo, which handles null first.
		if (currentlyCachedInfo == null) {
			throw new IxdaRoRuntimeException("Trying to refresh cached info when it has never been initialized");
		}

		final TimestampExternalDataVersion upToDateInfo;


		// Once invalidated the service never fetches again, so the pinned version lasts until the
		// application is restarted.
		if (!this.isLatestExternalVersion) {
			// If the service has been invalidated, we provide the cached info
			upToDateInfo = currentlyCachedInfo;

			this.warnUserOfStaleExternalVersion();
		}
		else {
			// The service is still valid, so we can try to refresh the cached info.
			final TimeTravelExternalTimestampInformation newExternalInfo = this.timestampFetcher.fetchTimeTravelInformation(externalTables);

			// Same update timestamp means no external write since the cached fetch, so moving to a
			// newer boundary is allowed.
			if (currentlyCachedInfo.isSameExternalTimestamp(newExternalInfo)) {
				upToDateInfo = selectNewTimestamp(newExternalInfo);
			}
			else {
				// The external database has been updated since the cached info was fetched.
				// The service is invalidated and keeps providing the cached info.

				this.isLatestExternalVersion = false;

				this.warnUserOfStaleExternalVersion();

				// Queries keep using the old point in time rather than mixing data from before and
				// after the update.
				upToDateInfo = currentlyCachedInfo;
			}
		}
		return upToDateInfo;
	}

	/**
	 * @param currentTimestamp
	 * 		the currently cached version
	 * @return
	 * 	    <ul>
	 * 	        <li>{@code false} if the service has been invalidated, or if the last noon or midnight UTC
	 * 	        before now is not after {@code currentTimestamp.getTimestampForSelectQuery()}
	 * 	        </li>
	 * 	        <li>{@code true} otherwise, indicating that this service should ask for a new timestamp</li>
	 * 	    </ul>
	 */
	private boolean shouldTryRefreshTimestamp(final TimestampExternalDataVersion currentTimestamp) {
		// Logs on every check once invalidated, which means on every snapshot request.
		if (!this.isLatestExternalVersion) {
			// The service has been invalidated.
			// Then the cached version should always be used.
			this.warnUserOfStaleExternalVersion();
			return false;
		}

		// Uses the raw current time with no lag margin, so a refresh can be attempted up to two
		// minutes before selectNewTimestamp would move to the new boundary; in that window the
		// same boundary is selected again and the fetch repeats.
		final Instant newPotentialTimestamp = computeTimestampForCache(Instant.ofEpochMilli(this.timeSupplier.currentTimeMillis()));

		// Example: cached 00:00 UTC, now 12:30 UTC gives noon, which is after the cached
		// timestamp, so a refresh is attempted.
		return newPotentialTimestamp.isAfter(currentTimestamp.getTimestampForSelectQuery());
	}

	/**
	 * Selects a new timestamp for the queries on the external database.
	 * The new timestamp is the last noon or midnight UTC before the current time minus {@link #CLOCK_LAG_MARGIN},
	 * unless the last update emitted by the external database is later, in which case that update timestamp is used.
	 */
	private TimestampExternalDataVersion selectNewTimestamp(final TimeTravelExternalTimestampInformation externalTimestampInformation) {
		// The margin keeps the chosen instant from running ahead of the external database's clock.
		final Instant refreshTime = this.nowWithMaxLagMargin();

		final Instant timestampForCache = computeTimestampForCache(refreshTime);

		final Instant resolvedTimestamp;

		// Example: boundary 12:00 and last update at 14:05 gives 14:05, so data written after noon
		// stays visible.
		if (externalTimestampInformation.getExternalUpdateTimestamp().isAfter(timestampForCache)) {
			resolvedTimestamp = externalTimestampInformation.getExternalUpdateTimestamp();

			this.onExternalTimestampSelected(resolvedTimestamp);
		} else {
			resolvedTimestamp = timestampForCache;
		}

		// The fetched info is stored so the next refresh can detect an external update.
		return new TimestampExternalDataVersion(resolvedTimestamp, externalTimestampInformation);
	}

	/**
	 * @return
	 * 		the current {@link Instant time} minus the {@link #CLOCK_LAG_MARGIN}.
	 */
	protected Instant nowWithMaxLagMargin() {
		return Instant.ofEpochMilli(timeSupplier.currentTimeMillis()).minus(CLOCK_LAG_MARGIN);
	}

	/**
	 * Callback called when the update timestamp of the external database is selected as the new timestamp
	 */
	protected void onExternalTimestampSelected(final Instant externalUpdatedTimestamp) {

	}

	/**
	 * Returns the noon (12:00:00 UTC) of the day of the provided timestamp if the timestamp is strictly after it,
	 * and the midnight (00:00:00 UTC) of that day otherwise.
	 *
	 * @param timestamp
	 * 		The time at which a query to the external database should be performed
	 */
	private static Instant computeTimestampForCache(final Instant timestamp) {
		// Example: 12:01 UTC gives 12:00 the same day; 11:00 and exactly 12:00 both give 00:00 the
		// same day.
		final Instant noon = timestamp.atZone(ZoneOffset.UTC).with(LocalTime.NOON).toInstant();

		if (timestamp.isAfter(noon)) {
			// The provided timestamp is between noon and midnight (thus later than 12:00 UTC)
			return noon;
		}
		return timestamp.atZone(ZoneOffset.UTC).with(LocalTime.MIDNIGHT).toInstant();
	}

	void warnUserOfStaleExternalVersion() {
		LOGGER.warning("External database has been updated, refresh your application to avoid querying stale data.\n"
				+ "After the end of the external database retention period, these data will not be available anymore");
	}



}
