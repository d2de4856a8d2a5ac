package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.query.AAggregateTableSqlGenerator;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.TableManagementSqlGenerator;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@link AAggregateTableSqlGenerator} for JDBC connectors.
 */
public class JdbcAggregateTableSqlGenerator
		extends AAggregateTableSqlGenerator<ASqlDataVersion, ComputedQueryWithPositionalParameters> {

	/** JDBC flavor corresponding to the data version */
	private final IJdbcFlavor jdbcFlavor;

	/**
	 * Creates a new aggregate table sql generator.
	 * @param version The current version
	 * @param jdbcFlavor The jdbc flavor to use for the sql dialect
	 */
	public JdbcAggregateTableSqlGenerator(
			final ASqlDataVersion version,
			final IJdbcFlavor jdbcFlavor) {
		// The same flavor drives both table management SQL and the query SQL computed below.
		super(version, new TableManagementSqlGenerator(jdbcFlavor));
		this.jdbcFlavor = jdbcFlavor;
	}

	@Override
	protected ComputedQueryWithPositionalParameters computeQuery(final UnifiedApiQuery unifiedApiQuery) {
		final JdbcQueryComputer computer =
				JdbcQueryComputer.createComputerWithoutTimeTravel(this.jdbcFlavor, this.version, unifiedApiQuery);
		return computer.compute();
	}

	@Override
	protected String replaceParameters(final ComputedQueryWithPositionalParameters computedQuery) {
		final ExecutableQueryWithPositionalParameters query = computedQuery.getQuery();
		// Parameters are substituted in order, each replacing the first remaining unescaped
		// placeholder.
		String sql = query.getSql();
		final StringBuilder done = new StringBuilder();

		// With parameters 3 and "a" and SQL "x = ? AND y = ?", the first pass gives "x = 3 AND y =
		// ?" and the second replaces the remaining placeholder with the serialized "a".
		for (Object parameter : query.getParameters()) {
			final String replaced = replaceParameter(sql, parameter);
			final Matcher matcher = Pattern.compile("(?<!\\\\)\\?").matcher(sql);
			if (!matcher.find()) {
				continue;
			}
			final int tailLength = sql.length() - matcher.end();
			done.append(replaced, 0, replaced.length() - tailLength);
			sql = sql.substring(matcher.end());
		}

		return done.append(sql).toString();
	}

	/**
	 * Replace the first parameter in the sql string by the string representation of the given parameter.
	 *
	 * @param sql The sql string to search the parameter in
	 * @param parameter The parameter to serialize
	 * @return The sql string with the parameter replaced by its string representation
	 */
	private String replaceParameter(final String sql, final Object parameter) {
		// the regex is used to find the first '?' character which is not preceded by a backslash
		return sql.replaceFirst(
				"(?<!\\\\)\\?",
				Matcher.quoteReplacement(jdbcFlavor.sqlDialect().serializeLiteral(parameter)));
	}
}
