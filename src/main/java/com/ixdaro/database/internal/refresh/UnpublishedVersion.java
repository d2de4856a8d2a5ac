package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IEpoch;

/**
 * A version of a database built by a transaction and not published yet: it can be queried, but readers of
 * the database don't see it until the transaction publishes it.
 *
 * @param <V> the type of the version
 */
public class UnpublishedVersion<V extends IInternalDatabaseVersion> implements IInternalDatabaseVersion {

	/** The version. */
	private final V underlying;

	/**
	 * Constructor.
	 *
	 * @param underlying the version
	 */
	public UnpublishedVersion(final V underlying) {
		// Every method below delegates to this version, so the wrapper answers queries as the
		// version itself while staying distinguishable by type.
		this.underlying = underlying;
	}

	/**
	 * @return the version
	 */
	public V getUnderlying() {
		return this.underlying;
	}

	@Override
	public IEpoch getEpoch() {
		return this.underlying.getEpoch();
	}

	@Override
	public IDatabaseSchemaEntityResolver getEntityResolver() {
		return this.underlying.getEntityResolver();
	}

	@Override
	public IInternalQueryManager getQueryManager() {
		return this.underlying.getQueryManager();
	}

	@Override
	public IInternalQueryRunner getQueryRunner() {
		return this.underlying.getQueryRunner();
	}

	@Override
	public void mark() {
		// Marks and unmarks go to the wrapped version, so they count the same whether the version
		// is reached through this wrapper or directly.
		this.underlying.mark();
	}

	@Override
	public void unmark() {
		this.underlying.unmark();
	}

	@Override
	public IMemoryStatistic getMemoryStatisticsForTable(final String tableName) {
		return this.underlying.getMemoryStatisticsForTable(tableName);
	}

	@Override
	public String toString() {
		// The prefix tells an unpublished version apart from the same version printed directly.
		return "UnpublishedVersion(" + this.underlying + ")";
	}
}
