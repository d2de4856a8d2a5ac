package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.IStatisticsQueryRunner;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.commons.internal.query.ANeedValueAggregateQueryRunner;
import com.ixdaro.database.commons.internal.query.ANeedValueDistinctQueryRunner;
import com.ixdaro.database.commons.internal.query.ANeedValueListQueryRunner;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.sql.internal.query.impl.SqlPreparedDistinctQuery;
import com.ixdaro.database.sql.internal.query.impl.SqlPreparedGetByKeyQuery;
import com.ixdaro.database.sql.internal.query.impl.SqlPreparedListQuery;
import com.ixdaro.database.sql.internal.query.impl.SqlStatisticsQueryRunner;
import com.ixdaro.database.sql.internal.query.impl.StatisticsQueryRunnerWithoutApproxDistinctCountSupport;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;

import java.util.List;
import java.util.Map;

/**
 * Base implementation of {@link IInternalQueryRunner} for SQL-based queries.
 *
 * @param <V> Type of data version supported by this runner.
 */
public abstract class ASqlQueryRunner<V extends ASqlDataVersion> implements IInternalQueryRunner {

	/** The data version associated with this {@link IInternalQueryRunner}. */
	protected final V version;

	/**
	 * Constructor.
	 *
	 * @param version Data version to use.
	 */
	protected ASqlQueryRunner(final V version) {
		this.version = version;
	}

	/**
	 * Every SQL aggregate query runs as one partition, so the highest partition id is always 0 and
	 * callers see exactly one partition to iterate.
	 */
	@Override
	public int getMaxPartitionId(final IPreparedAggregateQuery query) {
		// Always a single partition
		return 0;
	}

	@Override
	public IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> listQuery(
			final IPreparedListQuery query) {
		// The prepared query must be the SQL implementation; cast rejects prepared queries built
		// by another runner before any parameter is bound.
		final var internalQuery =
				IInternalQueryRunner.cast(query, SqlPreparedListQuery.class).getQuery();
		// Returns a builder that collects parameter values first and only then creates the
		// concrete runner through continueWith.
		return new ANeedValueListQueryRunner(internalQuery) {
			@Override
			protected IListQueryBuilder.IListQueryRunner continueWith(
					final ListQuery query,
					final Map<String, Object> parameters) {
				// Qualified with the outer instance so the subclass's getListQueryRunner is used,
				// not a method of the anonymous builder.
				return ASqlQueryRunner.this.getListQueryRunner(query, parameters);
			}
		};
	}

	@Override
	public IListQueryBuilder.IListQueryRunner listQuery(final ListQuery query) {
		// Non-prepared queries carry no placeholders, so an empty immutable parameter map is
		// passed.
		return getListQueryRunner(query, Map.of());
	}

	/**
	 * Creates and returns a new {@link IListQueryBuilder.IListQueryRunner} that is able to run the provided query.
	 *
	 * @param query query to run with the returned runner
	 * @return the created runner
	 */
	protected abstract IListQueryBuilder.IListQueryRunner getListQueryRunner(ListQuery query, Map<String, Object> parameters);

	@Override
	public IDistinctQueryBuilder.IDistinctQueryRunner distinctQuery(final DistinctQuery query) {
		return getDistinctQueryRunner(query, Map.of());
	}

	@Override
	public IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner> distinctQuery(
			final IPreparedDistinctQuery query) {
		// Same cast rule as for list queries: only SqlPreparedDistinctQuery instances are
		// accepted.
		final var internalQuery =
				IInternalQueryRunner.cast(query, SqlPreparedDistinctQuery.class);
		return new ANeedValueDistinctQueryRunner(internalQuery.getQuery()) {
			@Override
			protected IDistinctQueryBuilder.IDistinctQueryRunner continueWith(
					final DistinctQuery query,
					final Map<String, Object> parameters) {
				return ASqlQueryRunner.this.getDistinctQueryRunner(query, parameters);
			}
		};
	}

	/**
	 * Creates and returns a new {@link IDistinctQueryBuilder.IDistinctQueryRunner} that is able to run the provided
	 * query.
	 *
	 * @param query to run with the returned runner
	 * @return the created runner
	 */
	protected abstract IDistinctQueryBuilder.IDistinctQueryRunner getDistinctQueryRunner(DistinctQuery query, Map<String, Object> parameters);

	@Override
	public IAggregateQueryBuilder.IAggregateQueryRunner aggregateQuery(final AggregateQuery query) {
		return getAggregateQueryRunner(query, Map.of());
	}

	@Override
	public IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner> aggregateQuery(
			final IPreparedAggregateQuery query) {
		// Unlike list and distinct queries, no cast is done here; any IPreparedAggregateQuery is
		// unwrapped through getQuery.
		return new ANeedValueAggregateQueryRunner(query.getQuery()) {
			@Override
			protected IAggregateQueryBuilder.IAggregateQueryRunner continueWith(
					final AggregateQuery query,
					final Map<String, Object> parameters) {
				return ASqlQueryRunner.this.getAggregateQueryRunner(query, parameters);
			}
		};
	}

	/**
	 * Creates and returns a new {@link IAggregateQueryBuilder.IAggregateQueryRunner} that is able to run the provided
	 * query.
	 *
	 * @param query to run with the returned runner
	 * @return the created runner
	 */
	protected abstract IAggregateQueryBuilder.IAggregateQueryRunner getAggregateQueryRunner(
			AggregateQuery query,
			Map<String, Object> parameters);

	@Override
	public IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(final GetByKeyQuery query) {
		// Get-by-key values are passed as a positional List rather than a map, and this builder
		// also receives the data version, unlike the prepared variant.
		return new SqlNeedValueGetByKeyQueryRunner(query, this.version, this::getGetByKeyQueryRunner);
	}

	@Override
	public IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(
			final IPreparedGetByKeyQuery query) {
		final var sqlPreparedQuery = IInternalQueryRunner.cast(query, SqlPreparedGetByKeyQuery.class);

		return new SqlNeedValuePreparedGetByKeyQueryRunner(
				sqlPreparedQuery,
				this::getGetByKeyQueryRunner);
	}

	/**
	 * Creates and returns a new {@link IGetByKeyQueryBuilder.IGetByKeyQueryRunner} that is able to run the provided
	 * query.
	 *
	 * @param query      to run with the returned runner
	 * @param parameters query parameters
	 * @return the created runner
	 */
	protected abstract IGetByKeyQueryBuilder.IGetByKeyQueryRunner getGetByKeyQueryRunner(
			GetByKeyQuery query,
			List<Object> parameters);

	@Override
	public IStatisticsQueryRunner statistics() {
		// The dialect decides which statistics runner is used; a dialect without approximate
		// distinct count gets the runner that avoids that feature. A new runner is created on
		// every call.
		return this.version.getConfiguration().getSqlFlavor().sqlDialect().supportsApproxDistinctCount()
				? new SqlStatisticsQueryRunner(this.version)
				: new StatisticsQueryRunnerWithoutApproxDistinctCountSupport(this.version);
	}

}
