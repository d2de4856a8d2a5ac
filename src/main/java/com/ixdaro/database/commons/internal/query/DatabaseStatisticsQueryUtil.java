package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.PartitionStatistics;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.selsaren.pivot.agg.IAggregateStore;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Util class for statistics queries.
 *
 */
public class DatabaseStatisticsQueryUtil {

	/**
	 * Private so the class is only used through its static helpers.
	 */
	private DatabaseStatisticsQueryUtil() {
		// prevent instantiation.
	}

	/**
	 * The basic way to estimate the number of ids dictionarized in a column, by counting the
	 * distinct values of the field with a group by query.
	 *
	 * @param queryManager The query manager to run the queries with.
	 * @param queryRunner The query runner to run the queries with.
	 * @param tableField The field to edit statistics on.
	 * @return The number of ids dictionarized in a column.
	 */
	public static long naiveEstimateDictionarizedColumnCardinality(
			final IInternalQueryManager queryManager,
			final IInternalQueryRunner queryRunner,
			final StoreField tableField) {
		// Groups by the field with a count measure; only the number of groups is used, and the
		// count values are ignored. This scans the whole table.
		final AggregateQuery query = queryManager
				.aggregateQuery()
				.forTable(tableField.getStore())
				.withoutCondition()
				.aggregate(AggregationUtil.count())
				.groupBy(AliasedField.fromFieldName(tableField.getName()))
				.toQuery();
		final IAggregateQueryResult result = queryRunner.aggregateQuery(query).run();
		// One point per distinct value of the field.
		return result.getPointAggregateStore().getPoints().size();
	}

	/**
	 * Return a simple count of the data in the table, running a count query.
	 *
	 * @param queryManager The query manager to run the queries with.
	 * @param queryRunner The query runner to run the queries with.
	 * @param tableName The table where to compute the size from.
	 * @return The number of entries in the table.
	 */
	public static long naiveComputeTableSize(
			final IInternalQueryManager queryManager,
			final IInternalQueryRunner queryRunner,
			final String tableName) {
		// An empty groupBy produces at most one point, the grand total.
		final AggregateQuery query = queryManager
				.aggregateQuery()
				.forTable(tableName)
				.withoutCondition()
				.aggregate(AggregationUtil.count())
				.groupBy()
				.toQuery();
		final IAggregateQueryResult result = queryRunner.aggregateQuery(query).run();
		return extractFirstRowFirstColumnValue(result.getPointAggregateStore());
	}

	/**
	 * Extract the first value in an {@link IPointAggregateStore} if there is any.
	 *
	 * @param pointAggregateStore The aggregate query result to extract the first value from.
	 * @return The first value in the {@link IPointAggregateStore}, or 0 if there is none.
	 */
	public static long extractFirstRowFirstColumnValue(final IPointAggregateStore pointAggregateStore) {
		// An empty table yields no point, so 0 is returned instead of reading row 0.
		if (pointAggregateStore.getPoints().size() == 0) {
			return 0;
		}
		// Reads row 0, column 0, which assumes the count is the first aggregate column.
		return pointAggregateStore.getAggregates().readLong(0, 0);
	}

	/**
	 * Returns a mapping of table names to their partitions statistics.
	 *
	 * @param version The version to retrieve the partitions of.
	 * @return A mapping of table names to their partitions statistics.
	 */
	public static Map<String, List<PartitionStatistics>> getTablesStatistics(
			final IInternalDatabaseVersion version) {
		return getTablesStatistics(version, tableName -> getSingleTableStatistics(version, tableName));
	}

	/**
	 * Returns a mapping of table names to their partitions statistics.
	 *
	 * @param version The version to retrieve the partitions of.
	 * @param singleTableConstructor The constructor used to create a map values given a table name.
	 * @return A mapping of table names to their partitions statistics.
	 */
	public static Map<String, List<PartitionStatistics>> getTablesStatistics(
			final IInternalDatabaseVersion version,
			final Function<String, List<PartitionStatistics>> singleTableConstructor) {
		// Table names come from a key set, so toMap never sees duplicate keys. Each table runs its
		// own query, one after another.
		return version
				.getEntityResolver()
				.getSchema()
				.getTables()
				.keySet()
				.stream()
				.collect(Collectors.toMap(
						Function.identity(),
						singleTableConstructor));
	}

	/**
	 * Create the list of partition statistics for a table. The whole table is described as a
	 * single partition; an empty list is returned if the table has no rows.
	 *
	 * @param version The version to retrieve the partitions of.
	 * @param tableName The table where the partition statistics are to be computed.
	 * @return The list of statistics ({@link PartitionStatistics}) from {@code tableName} in this
	 * 		{@code version}.
	 */
	public static List<PartitionStatistics> getSingleTableStatistics(
			IInternalDatabaseVersion version,
			String tableName) {
		// statistics are computed from COUNT aggregation.
		final AggregateQuery query = version
				.getQueryManager()
				.aggregateQuery()
				.forTable(tableName)
				.withoutCondition()
				.aggregate()
				.groupBy()
				.toQuery();
		final IAggregateQueryResult queryResult =
				version.getQueryRunner().aggregateQuery(query).run();
		final IAggregateStore aggregates =
				queryResult
						.getPointAggregateStore()
						.getAggregates();
		// aggregate() is called with no measure, so the count column is looked up by name rather
		// than by position.
		final String COUNT_COLUMN_NAME = "contributors.COUNT";
		final int indexCountColumn = aggregates.getColumnIndex(COUNT_COLUMN_NAME);
		final long size = queryResult.getPointAggregateStore().getPoints().size() == 0
				? 0
				: aggregates.getColumn(indexCountColumn).readLong(0);
		// An empty table gives an empty list rather than a partition whose last index would be -1.
		if (size == 0) {
			return List.of();
		}
		// The whole table is one partition; for example, 10 rows give (0, 10, 9), the last
		// argument being size - 1.
		return List.of(new PartitionStatistics(0, size, size - 1));
	}

}
