/*
 * Adapts the generic JDBC flavor to T-SQL. It supplies the T-SQL type matcher and routes
 * timezone-aware timestamps read as ZonedDateTime to the datetimeoffset reader. The aggregation
 * map and dialect come from TransactSqlConfiguration.
 */
package com.ixdaro.database.transactsql.private_.query;

import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.jdbc.BaseResultSetReaderFactory;
import com.ixdaro.database.sql.internal.jdbc.query.GenericJdbcFlavor;
import com.ixdaro.database.sql.internal.jdbc.query.IJdbcTypeMatcher;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.transactsql.private_.jdbc.reader.DateTimeOffsetResultSetReader;
import com.syvirel.fwk.impl.Pair;

import java.sql.JDBCType;
import java.time.ZonedDateTime;
import java.util.Map;

/**
 * TransactSql flavor
 *
 */
public class TransactSqlFlavor extends GenericJdbcFlavor {

	/**
	 * Constructs a {@link TransactSqlFlavor}.
	 *
	 * @param aggregationFunctionMap the map of function.
	 * @param sqlDialect the SQL dialect
	 */
	public TransactSqlFlavor(final Map<String, ISqlAggregationFunction> aggregationFunctionMap,
			final ISqlDialect sqlDialect) {
		super(aggregationFunctionMap, sqlDialect);
	}

	@Override
	public IJdbcTypeMatcher jdbcTypeMatcher() {
		// Every flavor shares the same stateless matcher.
		return TransactTypeMatcher.INSTANCE;
	}

	@Override
	public Map<Pair<JDBCType, Class<?>>, BaseResultSetReaderFactory> customReaderMapping() {
		// A new immutable map is returned on each call. Its single entry maps the pair
		// (TIMESTAMP_WITH_TIMEZONE, ZonedDateTime) to the reader constructor, so each matching
		// column gets a reader built with that column's index.
		return Map.of(
				new Pair<>(JDBCType.TIMESTAMP_WITH_TIMEZONE, ZonedDateTime.class),
				DateTimeOffsetResultSetReader::new);
	}
}
