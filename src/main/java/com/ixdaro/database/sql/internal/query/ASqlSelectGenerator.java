package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.commons.internal.query.resolution.ISanitizedIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.ISqlView;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;
import com.ixdaro.database.sql.internal.query.model.SqlTable;
import com.ixdaro.database.sql.internal.query.timetravel.ATimeTravelTableVersionInformation;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelInformation;
import com.ixdaro.database.sql.internal.query.timetravel.TimestampExternalDataVersion;
import com.ixdaro.database.sql.internal.schema.IExternalTable;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Abstract base for any {@link ISqlSelectGenerator}.
 */
public abstract class ASqlSelectGenerator<E extends IExecutableQuery> implements ISqlSelectGenerator<E> {

	protected final ISqlFlavor sqlFlavor;

	protected final SqlJoinCompiler joinCompiler;

	protected final SqlConditionCompiler conditionCompiler;

	protected final ISqlDialect sqlDialect;

	@Nullable
	protected final ITimeTravelInformation timeTravelInformation;

	/**
	 * timeTravelInformation may be null, which turns off every time travel clause in
	 * appendExternalTableWithAlias.
	 */
	protected ASqlSelectGenerator(
			final ISqlFlavor sqlFlavor,
			final SqlJoinCompiler joinCompiler,
			final SqlConditionCompiler conditionCompiler,
			@Nullable final ITimeTravelInformation timeTravelInformation) {
		this.sqlFlavor = sqlFlavor;
		this.joinCompiler = joinCompiler;
		this.conditionCompiler = conditionCompiler;
		this.sqlDialect = sqlFlavor.sqlDialect();
		this.timeTravelInformation = timeTravelInformation;
	}

	/**
	 * Builds the executable query.
	 *
	 * @param sqlFragment Query to execute.
	 * @param tags        tags
	 * @param timeout     Query timeout. {@code null} means no timeout will be applied to the query.
	 * @return query instance
	 */
	protected abstract E buildQuery(
			SqlFragment sqlFragment,
			Map<String, String> tags,
			@Nullable Duration timeout);

	@Override
	public E generate(
			final SqlQuery sqlQuery,
			final Map<String, String> tags,
			@Nullable final Duration timeout) {
		final SqlFragment sqlFragment = generateSqlSegment(sqlQuery);
		return buildQuery(sqlFragment, tags, timeout);
	}

	/**
	 * Converts the provided {@link SqlQuery}, to a {@link SqlFragment} that represents the executable SQL query.
	 *
	 * @return SQL Query fragment
	 */
	protected SqlFragment generateSqlSegment(final SqlQuery sqlQuery) {
		final SqlFragment sqlFragment = new SqlFragment();

		// An aliased query is a sub query, so it is wrapped in group separators and followed by
		// its alias; the opening here must match the closing at the end.
		if (sqlQuery.getAlias() != null) {
			sqlFragment.append(sqlDialect.startGroupSeparator());
		}

		// Clause order follows SQL grammar: SELECT, FROM, JOIN, conditions, GROUP BY; reordering
		// these calls produces invalid SQL.
		appendSelect(sqlFragment, sqlQuery);
		appendFrom(sqlFragment, sqlQuery);
		appendJoin(sqlFragment, sqlQuery);
		appendConditions(sqlFragment, sqlQuery);
		appendGroupBy(sqlFragment, sqlQuery);

		// The limit goes at the end only for QUERY_END dialects; BEFORE_FROM dialects receive it
		// inside appendSelect, so it is never written twice.
		if (sqlDialect.resultLimitPosition().equals(ISqlDialect.ResultLimitPosition.QUERY_END)) {
			appendLimit(sqlFragment, sqlQuery);
		}

		if (sqlQuery.getAlias() != null) {
			sqlFragment.append(sqlDialect.endGroupSeparator()).append(aliasClause(sqlQuery.getAlias()));
		}
		return sqlFragment;
	}

	/**
	 * Dispatches on the {@link ISqlView} type: aliased sub queries or tables.
	 */
	@Override
	public void appendTable(final SqlFragment sqlFragment, final ISqlView query) {
		// A sub query without an alias is rejected because a derived table in FROM must be named.
		if (query instanceof final SqlQuery subQuery) {
			if (null == subQuery.getAlias()) {
				throw new UnsupportedOperationException("Missing mandatory alias on sub query : " + query);
			}
			// Recursion: the sub query is generated with its own separators and alias clause.
			sqlFragment.append(generateSqlSegment(subQuery));
		} else if (query instanceof final SqlTable table) {
			this.appendExternalTableWithAlias(sqlFragment, table.getTable().getExternalTable(), table.getAlias());
		} else {
			throw new UnsupportedOperationException("Unknown query type : " + query);
		}
	}

	@Override
	public String toSql(final ISqlField field) {
		return SqlGenerationUtil.toSql(this.sqlDialect, field);
	}

	/**
	 * Appends the query conditions to the specified {@link SqlFragment}.
	 */
	protected void appendConditions(final SqlFragment sqlFragment, final SqlQuery sqlQuery) {
		this.conditionCompiler.appendConditions(sqlFragment, sqlQuery);
	}

	/**
	 * Appends the SELECT clause: keyword, optional DISTINCT, limit when placed before FROM, and the selected fields.
	 */
	protected void appendSelect(final SqlFragment sqlFragment, final SqlQuery sqlQuery) {
		appendSelectKeyword(sqlFragment);
		if (sqlQuery.isDistinct()) {
			appendDistinctKeyword(sqlFragment);
		}
		// For dialects that put the limit right after SELECT [DISTINCT], such as a TOP-style
		// clause, it has to come before the field list.
		if (sqlDialect.resultLimitPosition().equals(ISqlDialect.ResultLimitPosition.BEFORE_FROM)) {
			appendLimit(sqlFragment, sqlQuery);
		}
		appendSelectFields(sqlFragment, sqlQuery);
	}

	/**
	 * Appends the SELECT keyword.
	 */
	protected void appendSelectKeyword(final SqlFragment sqlFragment) {
		sqlFragment.append(this.sqlDialect.selectKeyword());
	}

	/**
	 * Appends the DISTINCT keyword.
	 */
	protected void appendDistinctKeyword(final SqlFragment sqlFragment) {
		sqlFragment.append(this.sqlDialect.distinctKeyword()).append(this.sqlDialect.whiteSpace());
	}

	protected void appendSelectFields(final SqlFragment sqlFragment, final SqlQuery sqlQuery) {
		boolean isFirst = true;
		// Separators go only between fields, so for fields a, b the output is "a AS x, b AS y"
		// with no trailing comma.
		for (final ISqlSelectField field : sqlQuery.getSelectFields()) {
			if (!isFirst) {
				sqlFragment.append(this.sqlDialect.argumentSeparator());
			}
			sqlFragment.append(SqlGenerationUtil.toSql(this.sqlDialect, field));
			sqlFragment.append(this.aliasClause(field.getAlias()));
			isFirst = false;
		}

		// The trailing space keeps FROM from sticking to the last field; with no fields nothing is
		// written.
		if (!sqlQuery.getSelectFields().isEmpty()) {
			sqlFragment.append(this.sqlDialect.whiteSpace());
		}
	}

	/**
	 * Appends the FROM expression for the base table of the query.
	 */
	protected void appendFrom(final SqlFragment sqlFragment, final SqlQuery sqlQuery) {
		sqlFragment.append(this.sqlDialect.fromKeyword());
		appendTable(sqlFragment, sqlQuery.getBaseTable());
		sqlFragment.append(this.sqlDialect.whiteSpace());
	}

	/**
	 * Appends an external table with an alias and (optionally) the time travel clause.
	 */
	protected void appendExternalTableWithAlias(
			final SqlFragment sqlFragment,
			final IExternalTable table,
			final SanitizedTableIdentifier alias) {
		final String tableQueryExpression = table.resolveQueryExpression();
		final String aliasClause = aliasClause(alias);

		// Time travel applies only when information is present and covers this table; otherwise
		// the plain expression and alias are written.
		if (this.timeTravelInformation != null && this.timeTravelInformation.supportTimeTravelForTable(table)) {
			if (this.timeTravelInformation instanceof final TimestampExternalDataVersion timestampTimeTravelInformation) {
				final Instant timestamp = timestampTimeTravelInformation.getTimestampForSelectQuery();
				sqlFragment.append(this.sqlDialect.tableNameWithTimestampAndAlias(
						tableQueryExpression,
						aliasClause,
						timestamp));
			} else if (
					this.timeTravelInformation instanceof final ATimeTravelTableVersionInformation versionTimeTravelInformation) {
				// The cast assumes version-based time travel only supports NamedExternalTable; any
				// other table type throws ClassCastException.
				final Integer version = versionTimeTravelInformation.getVersionForTable(((NamedExternalTable) table));
				sqlFragment.append(this.sqlDialect.tableNameWithVersionAndAlias(
						tableQueryExpression,
						aliasClause,
						version));
			} else {
				// Any other kind of time travel information fails instead of silently querying
				// current data.
				throw new IxdaRoRuntimeException(
						"Unsupported time travel information of type " + this.timeTravelInformation.getClass().getName());
			}
		} else {
			sqlFragment.append(tableQueryExpression).append(aliasClause);
		}
	}

	/**
	 * Builds the alias clause from {@code alias}, or an empty {@link String} if {@code alias} is {@code null}.
	 *
	 * @return the ALIAS clause, i.e. AS SOME_ALIAS
	 */
	protected String aliasClause(final @Nullable ISanitizedIdentifier alias) {
		// A null alias produces an empty string, so callers can always append the result.
		return alias == null
				? ""
				: this.sqlDialect.asKeyword() + this.sqlDialect.quoteIdentifier(alias.getIdentifier());
	}

	/**
	 * Appends the JOIN expression to the FROM expression.
	 */
	protected void appendJoin(final SqlFragment sqlFragment, final SqlQuery sqlQuery) {
		this.joinCompiler.appendJoins(
				sqlFragment,
				sqlQuery,
				t -> this.appendTable(sqlFragment, t),
				this.conditionCompiler);
	}

	/**
	 * Appends the GROUP BY expression.
	 */
	protected void appendGroupBy(final SqlFragment sqlFragment, final SqlQuery sqlQuery) {
		final List<ISqlField> groupingFields = sqlQuery.getGroupingFields();
		if (groupingFields.isEmpty()) {
			return;
		}
		sqlFragment.append(sqlDialect.groupByKeyword()).append(sqlDialect.whiteSpace());

		// For grouping fields a and b the result is "GROUP BY a, b " with the dialect's separator;
		// with no fields no GROUP BY is written.
		final List<String> groupExps =
				groupingFields.stream().map(this::toSql).collect(Collectors.toUnmodifiableList());

		sqlFragment.append(String.join(sqlDialect.argumentSeparator(), groupExps))
				.append(sqlDialect.whiteSpace());
	}

	/**
	 * Appends the LIMIT clause.
	 * <p>
	 * Does nothing if the {@code resultLimit} is zero.
	 */
	protected void appendLimit(final SqlFragment sqlFragment, final SqlQuery sqlQuery) {
		final int resultLimit = sqlQuery.getResultLimit();
		// Zero means no limit, so a query can never ask for zero rows this way.
		if (resultLimit == 0) {
			return;
		}

		sqlFragment.append(sqlDialect.limitKeyword()).append(sqlDialect.whiteSpace())
				.append(String.valueOf(resultLimit)).append(sqlDialect.whiteSpace());
	}

}
