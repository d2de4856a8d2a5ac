/*
 * Runs list, distinct, get-by-key and aggregate queries, statistics, aggregate-table SQL, timeouts
 * and FLOAT reading through the query runner of a JdbcDataVersion, against one database started
 * for the whole class in a temporary directory. start() builds the shared version over a
 * vectorized SALES joined to PRODUCTS; some tests build their own clustered or slow version over
 * the same database, or start a second database with other settings. The rows() and aggregate()
 * helpers flatten results into lists of values, mostly compared as sets because row order is not
 * asserted. The expected values follow from the four SALES rows and their products apple, pear and
 * it's_50%.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.query.QueryTags;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings.GetByKeyBehavior;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateCursor;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.schema.IAggregateTableFilter;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.internal.schema.impl.InternalMeasureMapping;
import com.ixdaro.database.sql.api.schema.SqlJoin;
import com.ixdaro.database.sql.internal.StandInDatabase;
import com.ixdaro.database.sql.internal.jdbc.JdbcDataVersion;
import com.ixdaro.database.sql.internal.jdbc.connection.JdbcConnectionHolder;
import com.ixdaro.database.sql.internal.jdbc.reader.ASingleResultSetReader;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.multi.MultiStepQueryUtil;
import com.ixdaro.database.sql.internal.schema.IAggregateTableSqlGenerator;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.database.sql.internal.schema.Vectorizer;
import com.ixdaro.database.synapse.api.SynapseDirectQuerySettings;
import com.ixdaro.tech.jdbc.internal.types.ExternalFieldDescriptor;
import com.ixdaro.tech.jdbc.internal.types.TypeMatcher;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.store.Types;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordReader;
import io.vallarel.directquery.sql.agg.SingleValueSqlAggregationFunction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Queries run by the query runner of a data version over the Synapse stand-in.
 */
class JdbcQueryRunnerTest {

	@TempDir
	static Path directory;

	/**
	 * Tables and views created by tests stay in this database for the rest of the class, which is
	 * why each such test uses its own table or view name.
	 */
	private static StandInDatabase db;

	/** Master head version over SALES joined to PRODUCTS, RISK_i grouped into the vector RISK. */
	private static JdbcDataVersion version;

	/**
	 * Builders taken from this manager produce the list, distinct and get-by-key queries that the
	 * same version's runner executes.
	 */
	private static IInternalQueryManager queryManager;

	/**
	 * The order matters: the database must be up before the version is discovered, and the manager
	 * comes from that version.
	 */
	@BeforeAll
	static void start() throws Exception {
		db = StandInDatabase.start(directory, SynapseDirectQuerySettings.builder().build());
		version = version(db, false);
		queryManager = version.getQueryManager();
	}

	@AfterAll
	static void stop() {
		// Closes the shared database once after all tests; the version and manager are not used
		// after this.
		db.close();
	}

	/**
	 * @param clustered whether SALES is clustered by CITY instead of having its vector
	 */
	private static JdbcDataVersion version(final StandInDatabase database, final boolean clustered) {
		// Reads the columns of dbo.SALES from the database catalog into a table description.
		final SqlDataTable discoveredSales = database.manager().discoverTable(database.catalog, "dbo", "SALES");
		// The clustered variant keeps the discovered columns as they are; otherwise Vectorizer
		// groups the columns sharing a prefix before "_" into one vector field, which is how RISK
		// becomes readable as a vector.
		final ISqlDataTable sales = clustered ? discoveredSales : Vectorizer.vectorizeTable(discoveredSales, "_");
		final SqlDataTable products = database.manager().discoverTable(database.catalog, "dbo", "PRODUCTS");
		// The join named "product" matches SALES.PRODUCT to PRODUCTS.NAME; FieldPath.of("product",
		// "CATEGORY") in the queries follows it.
		final SqlDataSchema schema = SqlDataSchema.builder()
				.tables(sales, products)
				.joins(SqlJoin.builder()
						.fromTable("SALES")
						.toTable("PRODUCTS")
						.name("product")
						.fieldMappings(Set.of(new ITableJoin.FieldMapping("PRODUCT", "NAME")))
						.build())
				.build();
		// Both variants dictionarize PRODUCTS.CATEGORY and SALES.CITY; only the clustered variant
		// also clusters SALES on CITY, which is what makes feeding aggregate queries split into
		// one query per city.
		return database.version(schema, updater -> {
			updater.dictionarizeField(new StoreField("PRODUCTS", "CATEGORY"));
			updater.dictionarizeField(new StoreField("SALES", "CITY"));
			if (clustered) {
				updater.setAsClusteringField(new StoreField("SALES", "CITY"));
			}
		});
	}

	/** Rows of selected fields, across the join, filtered by a condition whose value is bound. */
	@Test
	void listsRows() {
		// Only rows 1 and 2 are in Paris, both apple or pear products of category fruit.
		final ListQuery query = queryManager.listQuery()
				.forTable("SALES")
				.withCondition(BaseConditions.equal(FieldPath.of("CITY"), "Paris"))
				.withAliasedFields(
						AliasedField.fromFieldName("ID"),
						AliasedField.create("category", FieldPath.of("product", "CATEGORY")),
						AliasedField.fromFieldName("PRICE"))
				.toQuery();

		// Three fields are read per row, in the order of the aliased fields: ID, category, PRICE.
		final Set<List<Object>> rows = new HashSet<>(rows(version.getQueryRunner().listQuery(query).run(), 3));

		// Values keep their column types, so ID compares as Integer 1 and PRICE as Double 2.0, not
		// 2.
		assertEquals(Set.of(List.of(1, "fruit", 1.5), List.of(2, "fruit", 2.0)), rows);
	}

	/** A limit gives TOP n; strings with quotes and wildcards are bound, not written in the SQL. */
	@Test
	void limitsRowsAndBindsValues() {
		// SALES has four rows, so a limit of two must cut the result.
		final ListQuery limited = queryManager.listQuery()
				.forTable("SALES")
				.withoutCondition()
				.withTableFields("ID")
				.withResultsLimit(2)
				.toQuery();
		assertEquals(2, rows(version.getQueryRunner().listQuery(limited).run(), 1).size());

		// The first value holds a quote, an underscore and a percent sign, the second a quote that
		// would close a literal; only row 4, whose product is literally it's_50%, must match,
		// proving neither value was read as SQL or as a pattern.
		final ListQuery quoted = queryManager.listQuery()
				.forTable("SALES")
				.withCondition(BaseConditions.in(FieldPath.of("PRODUCT"), "it's_50%", "x' OR '1'='1"))
				.withTableFields("ID")
				.toQuery();
		assertEquals(List.of(List.of(4)), rows(version.getQueryRunner().listQuery(quoted).run(), 1));
	}

	/** The current row number is read without moving the cursor. */
	@Test
	void readsTheCurrentRowWithoutMovingTheCursor() {
		// No condition, so the cursor holds all four SALES rows.
		final ListQuery query = queryManager.listQuery()
				.forTable("SALES")
				.withoutCondition()
				.withTableFields("ID")
				.toQuery();
		final ICursor cursor = version.getQueryRunner().listQuery(query).run();
		// After one next() the current row number is 1.
		assertTrue(cursor.next());
		assertEquals(1, cursor.getCurrentRow());
		// Three rows remain after the first, showing that getCurrentRow() did not advance the
		// cursor.
		assertEquals(3, rows(cursor, 1).size());
	}

	/** Distinct values; vector fields are refused. */
	@Test
	void listsDistinctValues() {
		// Apple appears in two of the four rows, so three distinct products come back.
		final DistinctQuery query = queryManager.distinctQuery()
				.forTable("SALES")
				.withoutCondition()
				.withTableFields("PRODUCT")
				.toQuery();
		assertEquals(
				Set.of(List.of("apple"), List.of("pear"), List.of("it's_50%")),
				new HashSet<>(rows(version.getQueryRunner().distinctQuery(query).run(), 1)));

		// RISK is the vector built by the Vectorizer, which the distinct query runner refuses when
		// run.
		final DistinctQuery vectorQuery = queryManager.distinctQuery()
				.forTable("SALES")
				.withoutCondition()
				.withTableFields("RISK")
				.toQuery();
		assertThrows(RuntimeException.class, () -> version.getQueryRunner().distinctQuery(vectorQuery).run());
	}

	/** A row by its key, with the vector read from its columns; forbidden by the settings. */
	@Test
	void getsRowsByKey() throws Exception {
		// The key passed to withKey below is the ID of the row.
		final GetByKeyQuery query = queryManager.getByKeyQuery()
				.forTable("SALES")
				.withTableFields("PRODUCT", "RISK")
				.toQuery();
		// Row 2 is the pear sale; its RISK vector is rebuilt from its RISK columns as 4.0, 5.0,
		// 6.0.
		final IRecordReader row = version.getQueryRunner().getByKeyQuery(query).withKey(2).run();
		assertEquals("pear", row.read(0));
		assertEquals(List.of(4.0, 5.0, 6.0), values(row.read(1)));

		// A second database with FORBIDDEN get-by-key behaviour runs the same query;
		// try-with-resources closes it even when the assertion fails.
		final SynapseDirectQuerySettings forbidding = SynapseDirectQuerySettings.builder()
				.getByKeyBehavior(GetByKeyBehavior.FORBIDDEN)
				.build();
		try (StandInDatabase forbidden = StandInDatabase.start(Files.createTempDirectory(directory, "forbidden"), forbidding)) {
			assertThrows(RuntimeException.class, () -> version(forbidden, false).getQueryRunner().getByKeyQuery(query).withKey(2).run());
		}
	}

	/** The registered aggregation functions, computed in SQL and read back per group. */
	@Test
	void aggregates() throws Exception {
		// The shared version is not clustered, so the whole aggregate query runs as one SQL
		// statement.
		assertEquals(EXPECTED_AGGREGATES, aggregate(version, aggregateQuery().build()));
	}

	/**
	 * A feeding query over a clustered table runs one query per cluster and merges the results; approximate
	 * distinct counts of several clusters cannot be merged.
	 */
	@Test
	void aggregatesInSeveralStepsOverClusteringFields() throws Exception {
		// Built over the shared database, this version clusters SALES on CITY and has no RISK
		// vector.
		final JdbcDataVersion clustered = version(db, true);
		// Only queries tagged as feeding are split per cluster, as checked by needMultipleQueries
		// below.
		final AggregateQuery.AggregateQueryBuilder builder = aggregateQuery()
				.queryTags(Map.of(QueryTags.TAG_CATEGORY, QueryTags.CATEGORY_FEEDING));
		assertTrue(MultiStepQueryUtil.needMultipleQueries(clustered, builder.build()));
		// The error is searched in the whole stack trace because the message may sit in a wrapped
		// cause.
		final Exception thrown = assertThrows(Exception.class, () -> aggregate(clustered, builder.build()));
		assertTrue(ExceptionUtils.getStackTrace(thrown).contains("Cannot re-aggregate Approx Count Distinct"));

		// APPROX_COUNT_DISTINCT is the last aggregation of aggregateQuery(), so dropping the last
		// element of both the aggregations and each expected point removes exactly that measure.
		final List<? extends IAggregatedElement> aggregations = builder.getAggregations();
		final AggregateQuery query = builder.aggregations(aggregations.subList(0, aggregations.size() - 1)).build();
		final Set<List<Object>> expected = new HashSet<>();
		EXPECTED_AGGREGATES.forEach(point -> expected.add(point.subList(0, point.size() - 1)));
		assertEquals(expected, aggregate(clustered, query));
	}

	/** A user-defined aggregate, here the sample variance, is read through the result's cursor by its terminate function. */
	@Test
	void readsUserDefinedAggregates() throws Exception {
		// Fruit prices are 1.0, 1.5 and 2.0 (mean 1.5), so the squared deviations sum to 0.25 + 0
		// + 0.25 = 0.5 and the sample variance is 0.5 / 2 = 0.25; the single "other" row has no
		// sample variance, hence null.
		final AggregateQuery query = aggregateQuery()
				.aggregations(List.of(AggregationUtil.createAggregation("PRICE.VAR", FieldPath.of("PRICE"), Types.TYPE_DOUBLE, "SAMPLE_VAR")))
				.build();
		assertEquals(Set.of(List.of("fruit", 0.25), Arrays.asList("other", null)), aggregate(version, query));
	}

	/** The variance buffers (count, sum, m2) of each cluster merge into the variance of the whole group. */
	@Test
	void mergesVariancesOverClusteringFields() throws Exception {
		// Population variance divides by the count instead of count minus one: 0.5 / 3 for fruit,
		// and 0.0 for the one "other" row.
		final AggregateQuery query = aggregateQuery()
				.queryTags(Map.of(QueryTags.TAG_CATEGORY, QueryTags.CATEGORY_FEEDING))
				.aggregations(List.of(AggregationUtil.createAggregation("PRICE.VAR", FieldPath.of("PRICE"), Types.TYPE_DOUBLE, "POP_VAR")))
				.build();
		assertEquals(Set.of(List.of("fruit", 0.5 / 3), List.of("other", 0.0)), aggregate(version(db, true), query));
	}

	/** The single value function the Synapse manager registers: null where the values differ. */
	@Test
	void aggregatesSingleValues() throws Exception {
		// Fruit has the three different prices above, so its single value is null; "other" has
		// only 4.0.
		final AggregateQuery query = aggregateQuery()
				.aggregations(List.of(AggregationUtil.createAggregation(
						"PRICE.SINGLE", FieldPath.of("PRICE"), Types.TYPE_DOUBLE, SingleValueSqlAggregationFunction.PLUGIN_KEY)))
				.build();
		assertEquals(Set.of(Arrays.asList("fruit", null), List.of("other", 4.0)), aggregate(version, query));
	}

	/** Per category: quantity sum, count, price average, min, max, turnover, distinct cities. */
	private static final Set<List<Object>> EXPECTED_AGGREGATES = Set.of(
			List.of("fruit", 9.0, 3.0, 1.5, 1.0, 2.0, 11.5, 2.0),
			List.of("other", 2.0, 1.0, 4.0, 4.0, 4.0, 8.0, 0.0));

	/**
	 * Groups SALES by the category reached through the join; the aggregations are in the column
	 * order of EXPECTED_AGGREGATES after the category, and the approximate distinct count must
	 * stay last for aggregatesInSeveralStepsOverClusteringFields.
	 */
	private static AggregateQuery.AggregateQueryBuilder aggregateQuery() {
		return AggregateQuery.builder()
				.baseTable("SALES")
				.condition(BaseConditions.TRUE)
				.groupByFields(List.of(AliasedField.create("category", FieldPath.of("product", "CATEGORY"))))
				.aggregations(List.of(
						AggregationUtil.createAggregation("QUANTITY.SUM", FieldPath.of("QUANTITY"), Types.TYPE_INT, "SUM"),
						AggregationUtil.count("count"),
						AggregationUtil.createAggregation("PRICE.AVG", FieldPath.of("PRICE"), Types.TYPE_DOUBLE, "AVG"),
						AggregationUtil.createAggregation("PRICE.MIN", FieldPath.of("PRICE"), Types.TYPE_DOUBLE, "MIN"),
						AggregationUtil.createAggregation("PRICE.MAX", FieldPath.of("PRICE"), Types.TYPE_DOUBLE, "MAX"),
						AggregationUtil.createAggregation(
								"turnover", List.of(FieldPath.of("QUANTITY"), FieldPath.of("PRICE")), Types.TYPE_DOUBLE, "SUM_PRODUCT"),
						AggregationUtil.createAggregation("CITY.APPROX", FieldPath.of("CITY"), Types.TYPE_LONG, "APPROX_COUNT_DISTINCT")));
	}

	/**
	 * Runs the query with a one-minute timeout and turns each aggregated point into its first
	 * group-by value followed by every aggregation value of the query, in query order.
	 */
	private static Set<List<Object>> aggregate(final JdbcDataVersion version, final AggregateQuery query) throws Exception {
		final IAggregateQueryResult result =
				version.getQueryRunner().aggregateQuery(query).withTimeout(Duration.ofMinutes(1)).run();

		final Set<List<Object>> points = new HashSet<>();
		// The cursor is closed by try-with-resources even when reading fails.
		try (IAggregateCursor cursor = result.createCursor()) {
			for (final IAggregateCursor.IAggregatedPointReader point : cursor) {
				final List<Object> values = new ArrayList<>();
				values.add(point.getPointReader().read(0));
				for (final IAggregatedElement aggregation : query.getAggregations()) {
					// The index is looked up by aggregation name because the aggregate format need
					// not follow the order of the query.
					final int index = cursor.getAggregateFormat().getFieldIndex(aggregation.getName());
					final Object value = point.getAggregateReader().read(index);
					// Int sums and long counts become doubles so they compare equal to the
					// expected values, while null is kept as is, which is why expectations with
					// null use Arrays.asList.
					values.add(value == null ? null : ((Number) value).doubleValue());
				}
				points.add(values);
			}
		}
		return points;
	}

	/** Table size and column cardinality. */
	@Test
	void computesStatistics() {
		// SALES has four rows and two distinct cities.
		assertEquals(4, version.getQueryRunner().statistics().computeTableSize("SALES"));
		assertEquals(2, version.getQueryRunner().statistics().estimateColumnCardinality(new StoreField("SALES", "CITY")));
	}

	/** The SQL creating and feeding an aggregate table runs on the database and fills the table. */
	@Test
	void generatesAggregateTableSql() throws Exception {
		// Groups SALES by PRODUCT, summing QUANTITY into QUANTITY_SUM and counting contributors
		// into ROW_COUNT.
		final InternalAggregateTable aggregateTable = InternalAggregateTable.builder()
				.name("byProduct")
				.originBaseTableName("SALES")
				.tableName("SALES_BY_PRODUCT")
				.groupByFields(Map.of(FieldPath.of("PRODUCT"), FieldPath.of("PRODUCT")))
				.measureMappings(List.of(
						new InternalMeasureMapping("SUM", List.of(FieldPath.of("QUANTITY")), List.of(FieldPath.of("QUANTITY_SUM"))),
						new InternalMeasureMapping("COUNT", List.of(FieldPath.of("contributors")), List.of(FieldPath.of("ROW_COUNT")))))
				.filters(Map.of())
				.build();
		// The generator returns SQL statements that must run in the order given, since the table
		// has to exist before it is fed.
		final List<String> queries = new JdbcAggregateTableSqlGenerator(version, db.configuration().getSqlFlavor())
				.generateCreationQueriesForAggregateTable(
						aggregateTable,
						new IAggregateTableSqlGenerator.AggregateTableSqlGeneratorInfo(db.catalog, "dbo"))
				.queries();

		final Map<String, List<Integer>> rows = new HashMap<>();
		// The statements run on a plain JDBC connection, outside the query runner, to check they
		// are valid on the database itself.
		try (Connection connection = db.configuration().openConnection(); Statement statement = connection.createStatement()) {
			for (final String query : queries) {
				statement.execute(query);
			}
			try (ResultSet resultSet = statement.executeQuery("SELECT PRODUCT, QUANTITY_SUM, ROW_COUNT FROM SALES_BY_PRODUCT")) {
				while (resultSet.next()) {
					rows.put(resultSet.getString(1), List.of(resultSet.getInt(2), resultSet.getInt(3)));
				}
			}
		}
		// Apple has two rows with quantities summing to 8; pear and it's_50% have one row each,
		// with quantities 1 and 2.
		assertEquals(Map.of("apple", List.of(8, 2), "pear", List.of(1, 1), "it's_50%", List.of(2, 1)), rows);
	}

	/** Filter values holding a placeholder mark, a dollar sign or a backslash are written as they are. */
	@Test
	void generatesAggregateTableSqlWithFilterValues() throws Exception {
		// Only pear exists among the filter values, so the table gets a single row if the other
		// two values are kept as literal strings.
		final Map<FieldPath, IAggregateTableFilter> filters = Map.of(
				FieldPath.of("PRODUCT"), IAggregateTableFilter.isInFilter(List.of("a?b", "$1\\", "pear")));
		assertEquals(Map.of("pear", List.of(1, 1)), createAggregateTable("SALES_FILTERED",
				new InternalMeasureMapping("SUM", List.of(FieldPath.of("QUANTITY")), List.of(FieldPath.of("QUANTITY_SUM"))),
				filters));
	}

	/** A sum-product measure stores the sum of the products of its fields. */
	@Test
	void generatesAggregateTableSqlWithSumProduct() throws Exception {
		// Turnover is quantity times price summed per product: pear 1 × 2.0 = 2.0, it's_50% 2 ×
		// 4.0 = 8.0, and apple 9.5 over its two rows.
		assertEquals(
				Map.of("apple", List.of(9.5, 2), "pear", List.of(2.0, 1), "it's_50%", List.of(8.0, 1)),
				createAggregateTable("SALES_TURNOVER",
						new InternalMeasureMapping("SUM_PRODUCT", List.of(FieldPath.of("QUANTITY"), FieldPath.of("PRICE")),
								List.of(FieldPath.of("TURNOVER"))),
						Map.of()));
	}

	/**
	 * Builds and fills an aggregate table grouped by PRODUCT with the given measure and a
	 * contributors count, then returns product to measure value and row count.
	 */
	private static Map<String, List<Object>> createAggregateTable(
			final String tableName, final InternalMeasureMapping measure, final Map<FieldPath, IAggregateTableFilter> filters)
			throws Exception {
		final InternalAggregateTable aggregateTable = InternalAggregateTable.builder()
				.name(tableName)
				.originBaseTableName("SALES")
				.tableName(tableName)
				.groupByFields(Map.of(FieldPath.of("PRODUCT"), FieldPath.of("PRODUCT")))
				.measureMappings(List.of(
						measure,
						new InternalMeasureMapping("COUNT", List.of(FieldPath.of("contributors")), List.of(FieldPath.of("ROW_COUNT")))))
				.filters(filters)
				.build();
		final List<String> queries = new JdbcAggregateTableSqlGenerator(version, db.configuration().getSqlFlavor())
				.generateCreationQueriesForAggregateTable(
						aggregateTable,
						new IAggregateTableSqlGenerator.AggregateTableSqlGeneratorInfo(db.catalog, "dbo"))
				.queries();
		// The measure column is named by the first target field and read with getObject, so both
		// integer and double measures come back with their own type.
		final String measureColumn = measure.getTargetFields().get(0).getField();
		final Map<String, List<Object>> rows = new HashMap<>();
		try (Connection connection = db.configuration().openConnection(); Statement statement = connection.createStatement()) {
			for (final String query : queries) {
				statement.execute(query);
			}
			try (ResultSet resultSet = statement.executeQuery(
					"SELECT PRODUCT, " + measureColumn + ", ROW_COUNT FROM " + tableName)) {
				while (resultSet.next()) {
					rows.put(resultSet.getString(1), List.of(resultSet.getObject(2), resultSet.getInt(3)));
				}
			}
		}
		return rows;
	}

	/** A query running longer than its timeout is stopped. */
	@Test
	void stopsQueriesAfterTheirTimeout() throws Exception {
		// Thread.sleep(long) is registered as the SQL function SLEEP, so each row the view
		// evaluates waits 1000 ms.
		try (Connection connection = db.configuration().openConnection(); Statement statement = connection.createStatement()) {
			statement.execute("CREATE ALIAS SLEEP FOR 'java.lang.Thread.sleep(long)'");
			statement.execute("CREATE VIEW SLOW_SALES AS SELECT ID FROM SALES WHERE SLEEP(1000) IS NULL");
		}
		final SqlDataTable slowSales = db.manager().discoverTable(db.catalog, "dbo", "SLOW_SALES");
		// The version holds only the slow view and applies no field updates.
		final JdbcDataVersion slowVersion = db.version(SqlDataSchema.builder().tables(slowSales).build(), updater -> {});
		final AggregateQuery query = AggregateQuery.builder()
				.baseTable("SLOW_SALES")
				.condition(BaseConditions.TRUE)
				.aggregations(List.of(AggregationUtil.count("count")))
				.build();
		// With a one-second timeout, the count over the slow view cannot finish before the runner
		// stops it.
		final Exception thrown = assertThrows(Exception.class,
				() -> slowVersion.getQueryRunner().aggregateQuery(query).withTimeout(Duration.ofSeconds(1)).run());
		// TimeoutException may be wrapped at any depth, so the whole cause chain is searched; the
		// stack trace is built only when the assertion fails.
		assertTrue(ExceptionUtils.indexOfType(thrown, TimeoutException.class) >= 0, () -> ExceptionUtils.getStackTrace(thrown));
	}

	/** A query finishing after its timeout has failed it has its result and connection closed. */
	@Test
	void closesQueriesFinishingAfterTheirTimeout() throws Exception {
		// Left incomplete, this future blocks the worker in connection::join, so the
		// one-millisecond timeout fails the result before any SQL runs.
		final CompletableFuture<Connection> connection = new CompletableFuture<>();
		final CompletableFuture<ResultSetHolder> result = JdbcQueryUtil.buildQueryWorkerFactory(db.configuration())
				.build(new JdbcConnectionHolder(connection::join),
						new ExecutableQueryWithPositionalParameters("SELECT ID FROM SALES", List.of(), Map.of(), Duration.ofMillis(1)))
				.execute();
		// get() wraps the timeout failure in an ExecutionException.
		assertThrows(ExecutionException.class, result::get);
		// The query gets its connection only once the timeout has failed it
		connection.complete(db.configuration().openConnection());
		// Polls up to 100 times at 50 ms, about five seconds, for the worker to close the
		// connection it received after the timeout.
		for (int i = 0; i < 100 && !connection.join().isClosed(); i++) {
			Thread.sleep(50);
		}
		assertTrue(connection.join().isClosed());
	}

	/** A column of JDBC type FLOAT, double precision in JDBC, is typed and read as a double. */
	@Test
	void readsFloatColumnsAsDoubles() throws Exception {
		// FLOAT is mapped by TypeMatcher to the double type, so the reader below is resolved for a
		// double column at index 1.
		final ExternalFieldDescriptor column = new ExternalFieldDescriptor(JDBCType.FLOAT, "float", 53, 0, false);
		final ASingleResultSetReader reader = new JdbcBaseResultSetReaderProvider(db.configuration().getSqlFlavor())
				.resolveBaseReader(column, TypeMatcher.inferScalarType(column), 1);
		try (Connection connection = db.configuration().openConnection(); Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery("SELECT CAST(0.1 AS FLOAT)")) {
			assertTrue(resultSet.next());
			// Exact equality with 0.1 holds only if no float conversion took place: 0.1 read as a
			// float and widened would give 0.10000000149011612.
			assertEquals(0.1, reader.readDouble(resultSet));
		}
	}

	/**
	 * Consumes the cursor to its end, reading the first width fields of each record in order.
	 */
	private static List<List<Object>> rows(final ICursor cursor, final int width) {
		final List<List<Object>> rows = new ArrayList<>();
		while (cursor.next()) {
			final List<Object> row = new ArrayList<>();
			for (int i = 0; i < width; i++) {
				row.add(cursor.getRecord().read(i));
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Expects an IVector and copies each of its elements as a double, so integer and double
	 * vectors compare the same way.
	 */
	private static List<Double> values(final Object vector) {
		final com.selsaren.vector.IVector v = (com.selsaren.vector.IVector) vector;
		final List<Double> values = new ArrayList<>();
		for (int i = 0; i < v.size(); i++) {
			values.add(v.readDouble(i));
		}
		return values;
	}
}
