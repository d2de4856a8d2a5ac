/*
 * Writes the JOIN clauses of a SqlQuery into a SqlFragment using an ISqlDialect. appendJoins first
 * collects, from the query's condition, the constant conditions that apply to single fields, then
 * appends each join in order. appendJoin writes the join keyword, lets a callback write the target
 * view, and joins the equality predicates with AND. For each predicate, the external and local
 * nullability of both columns selects one of three forms: the dialect's null-aware
 * not-distinct-from comparison, a plain equality that also carries any constant condition on the
 * left field, or an equality whose sides may be wrapped in COALESCE with their local default. The
 * conditions map is shared and updated across joins, so join order affects which constant
 * conditions are repeated.
 */
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.commons.api.schema.JoinType;
import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.ISqlPart;
import com.ixdaro.database.sql.internal.query.model.ISqlView;
import com.ixdaro.database.sql.internal.query.model.SqlEqualsPredicate;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.model.SqlPartPlaceholder;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;
import com.ixdaro.database.sql.internal.query.model.SqlQueryJoin;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.query.model.SqlTableColumn;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.util.impl.StreamUtil;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class SqlJoinCompiler {
    protected final ISqlDialect sqlDialect;

    public SqlJoinCompiler(ISqlDialect sqlDialect) {
        this.sqlDialect = sqlDialect;
    }

    /**
     * Writes the joins of the given query into the SQL fragment.
     */
    public void appendJoins(
            final SqlFragment sqlFragment,
            final SqlQuery sqlQuery,
            final Consumer<ISqlView> tableSqlWriter,
            SqlConditionCompiler conditionCompiler) {
        // Computed once for all joins. The same map is passed to every appendJoin and gains
        // entries there, so a condition on one join's left field is forwarded to its right field
        // for later joins.
        final Map<SqlQueryTableField, IConstantCondition> necessaryConditions = conditionCompiler
                .retrieveNecessaryConditions(sqlQuery.getCondition());
        // Joins are written in the order the query lists them, which matters because earlier joins
        // add entries to necessaryConditions.
        for (final SqlQueryJoin sqlJoin : sqlQuery.getJoins()) {
            appendJoin(sqlFragment, sqlJoin, tableSqlWriter, conditionCompiler, necessaryConditions);
        }
        sqlFragment.append(sqlDialect.whiteSpace());
    }

    public void appendJoin(
            final SqlFragment sqlFragment,
            final SqlQueryJoin sqlJoin,
            final Consumer<ISqlView> tableSqlWriter,
            SqlConditionCompiler conditionCompiler,
            final Map<SqlQueryTableField, IConstantCondition> necessaryConditions) {
        // A join without equality predicates is written with the cross-join keyword whatever its
        // declared type, because there is no ON clause to write.
        if (sqlJoin.getConditions().isEmpty()) {
            // Cross join
            sqlFragment.append(joinToSql(JoinType.CROSS_JOIN)).append(sqlDialect.whiteSpace());
            // The callback is called here, between the join keyword and what follows, which is
            // where the target view belongs in the SQL.
            tableSqlWriter.accept(sqlJoin.getTargetView());
            sqlFragment.append(sqlDialect.whiteSpace());
        } else {
            // join
            sqlFragment.append(joinToSql(sqlJoin.getType())).append(sqlDialect.whiteSpace());
            tableSqlWriter.accept(sqlJoin.getTargetView());
            sqlFragment.append(sqlDialect.onKeyword());
            // Predicates are separated by AND, and the first has none before it, so two predicates
            // give ON p0 AND p1.
            StreamUtil.ofIndexes(sqlJoin.getConditions()).forEach(i -> {
                SqlEqualsPredicate joinCondition = sqlJoin.getConditions().get(i);
                if (i > 0) {
                    sqlFragment.append(sqlDialect.andKeyword());
                }
                this.toSql(sqlFragment, joinCondition, conditionCompiler, necessaryConditions);
            });
        }
    }

    /**
     * Chooses how to compare the two sides of one equality predicate. A forced null check, or both
     * columns nullable externally and locally, gives the null-aware comparison. Otherwise
     * shouldIgnoreNullability may allow a plain equality, and every remaining case goes through
     * getJoinWithOptionalCoalesce. Example: a source column that is nullable externally but not
     * locally, joined to a target column that is not nullable externally, fails both checks. It is
     * compared as COALESCE(source, default) = target when the local default is not null.
     */
    private void toSql(
            final SqlFragment sqlFragment,
            final SqlEqualsPredicate joinCondition,
            SqlConditionCompiler conditionCompiler,
            final Map<SqlQueryTableField, IConstantCondition> necessaryConditions) {
        final SqlTableColumn leftJoinSqlDescription = this.resolveJoinFieldDescription(joinCondition.getSourceField());
        final SqlTableColumn rightJoinSqlDescription = this.resolveJoinFieldDescription(joinCondition.getTargetField());
        // These casts cannot fail here, because resolveJoinFieldDescription above has already
        // thrown for any field that is not a SqlQueryTableField.
        final SqlQueryTableField leftSqlField = (SqlQueryTableField) joinCondition.getSourceField();
        final SqlQueryTableField rightSqlField = (SqlQueryTableField) joinCondition.getTargetField();

        if (joinCondition.isForceNullCheck()) {
            this.getJoinWithNullComparison(sqlFragment, leftSqlField, rightSqlField);
        } else if (this.shouldCompareNull(leftJoinSqlDescription, rightJoinSqlDescription)) {
            this.getJoinWithNullComparison(sqlFragment, leftSqlField, rightSqlField);
        } else if (this.shouldIgnoreNullability(leftJoinSqlDescription, rightJoinSqlDescription)) {
            this.getJoinWithSimpleEquality(
                    sqlFragment, leftSqlField, rightSqlField, conditionCompiler, necessaryConditions);
        } else {
            this.getJoinWithOptionalCoalesce(
                    sqlFragment,
                    leftJoinSqlDescription,
                    leftSqlField,
                    rightJoinSqlDescription,
                    rightSqlField);
        }
    }

    /**
     * Maps the join type to the dialect keyword; any JoinType not listed here raises
     * UnsupportedOperationException.
     */
    private String joinToSql(JoinType joinType) {
        switch (joinType) {
            case INNER -> {
                return sqlDialect.innerJoinKeyword();
            }
            case OUTER -> {
                return sqlDialect.outerJoinKeyword();
            }
            case LEFT_OUTER -> {
                return sqlDialect.leftOuterJoinKeyword();
            }
            case CROSS_JOIN -> {
                return sqlDialect.crossJoinKeyword();
            }
            default -> throw new UnsupportedOperationException("Unknown type " + joinType);
        }
    }

    /**
     * Join predicates are supported only on table columns; any other field kind raises an
     * IxdaRoRuntimeException naming the column.
     */
    private SqlTableColumn resolveJoinFieldDescription(ISqlField joinField) {
        if (joinField instanceof SqlQueryTableField) {
            return ((SqlQueryTableField) joinField).getTableColumn();
        }
        throw new IxdaRoRuntimeException(
                "Illegal join done on SqlQueryField " + joinField.getColumn());
    }

    private boolean isNullableExternally(SqlTableColumn sqlTableColumn) {
        return sqlTableColumn.getExternalColumn().isNullable();
    }

    private boolean isNullableLocally(SqlTableColumn sqlTableColumn) {
        return sqlTableColumn.getLocalType().isNullable();
    }

    /**
     * Decides if the null-aware equals operator should be used in the join: this is the case when
     * both fields are nullable both locally and externally, so nulls are kept as they are and no
     * coalesce is needed.
     */
    private boolean shouldCompareNull(SqlTableColumn leftJoinSqlColumn,
            SqlTableColumn rightJoinSqlColumn) {
        return isNullableExternally(leftJoinSqlColumn)
                && isNullableExternally(rightJoinSqlColumn)
                && isNullableLocally(leftJoinSqlColumn)
                && isNullableLocally(rightJoinSqlColumn);
    }

    /**
     * To have a simple equality in the join it is okay to either: 1. have no nullable value on both
     * side 2. have an externally nullable value only on a field that is also nullable locally.
     *
     * @param leftJoinSqlColumn  the sqlColumn involved in the left side
     * @param rightJoinSqlColumn the sqlColumn involved in the right side
     * @return true if both fields do not have any nullability implication, false otherwise.
     */
    private boolean shouldIgnoreNullability(
            SqlTableColumn leftJoinSqlColumn, SqlTableColumn rightJoinSqlColumn) {
        if (!isNullableExternally(leftJoinSqlColumn) && !isNullableExternally(rightJoinSqlColumn)) {
            // no null can come from the external database
            return true;
        } else {
            // only one side can be null externally, and that side keeps nulls locally
            return (isNullableWithNullDefaultValue(leftJoinSqlColumn)
                    && !isNullableExternally(rightJoinSqlColumn))
                    || (isNullableWithNullDefaultValue(rightJoinSqlColumn)
                    && !isNullableExternally(leftJoinSqlColumn));
        }
    }

    /**
     * @return true if column is both nullable externally and locally false otherwise
     */
    private boolean isNullableWithNullDefaultValue(SqlTableColumn sqlTableColumn) {
        return isNullableExternally(sqlTableColumn) && isNullableLocally(sqlTableColumn);
    }

    /**
     * Writes the plain equality, then adds any constant condition recorded for the left field,
     * joined with AND, so the join carries the same restriction as the query's condition.
     */
    private void getJoinWithSimpleEquality(
            final SqlFragment sqlFragment,
            SqlQueryTableField leftSqlField,
            SqlQueryTableField rightSqlField,
            SqlConditionCompiler conditionCompiler,
            final Map<SqlQueryTableField, IConstantCondition> necessaryConditions) {

        sqlFragment.append(getJoinWithSimpleEquality(leftSqlField, rightSqlField));
        // Only the left field is looked up; a condition recorded only for the right field is not
        // added here.
        if (necessaryConditions.containsKey(leftSqlField)) {

            sqlFragment.append(sqlDialect.andKeyword());
            final IConstantCondition condition = necessaryConditions.get(leftSqlField);
            conditionCompiler.appendCondition(sqlFragment, condition);

            // Records the condition for the right field as well, since equal join keys make it
            // hold on both sides. A later join that starts from that field then repeats it, and
            // any earlier entry for the right field is replaced.
            necessaryConditions.put(rightSqlField, condition);
            sqlFragment.append(sqlDialect.whiteSpace());
        }
    }

    /**
     * Builds the grouped text start separator, left column, equals operator, right column and end
     * separator, with no COALESCE and no parameters.
     */
    private String getJoinWithSimpleEquality(ISqlField leftSqlField, ISqlField rightSqlField) {
        return sqlDialect.startGroupSeparator() +
                SqlGenerationUtil.toSql(sqlDialect, leftSqlField) +
                sqlDialect.equalOperator() +
                SqlGenerationUtil.toSql(sqlDialect, rightSqlField) +
                sqlDialect.endGroupSeparator();
    }

    /**
     * Each side goes through getOptionalCoalesce, so only a side that is externally nullable and
     * has a non-null local default gets COALESCE; the other side stays a bare column.
     */
    private void getJoinWithOptionalCoalesce(
            final SqlFragment sqlFragment,
            SqlTableColumn leftJoinSqlColumn, ISqlField leftSqlField,
            SqlTableColumn rightJoinSqlColumn, ISqlField rightSqlField) {
        sqlFragment.append(sqlDialect.startGroupSeparator());
        sqlFragment.append(getOptionalCoalesce(leftJoinSqlColumn, leftSqlField));
        sqlFragment.append(sqlDialect.equalOperator());
        sqlFragment.append(getOptionalCoalesce(rightJoinSqlColumn, rightSqlField));
        sqlFragment.append(sqlDialect.endGroupSeparator());
    }

    /**
     * Fills the dialect's not-distinct-from template with the two quoted columns and wraps it in
     * group separators, adding no parameters, so rows whose keys are both NULL still match.
     */
    protected void getJoinWithNullComparison(
            final SqlFragment sqlFragment, ISqlField leftSqlField, ISqlField rightSqlField) {
        SqlPartPlaceholder leftColumn = new SqlPartPlaceholder();
        SqlPartPlaceholder rightColumn = new SqlPartPlaceholder();
        List<ISqlPart> joinSqlParts = sqlDialect.isNotDistinctFrom(leftColumn, rightColumn);
        joinSqlParts = SqlGenerationUtil.replacePlaceholder(
                joinSqlParts,
                leftColumn,
                SqlGenerationUtil.toSql(sqlDialect, leftSqlField)
        );
        joinSqlParts = SqlGenerationUtil.replacePlaceholder(
                joinSqlParts,
                rightColumn,
                SqlGenerationUtil.toSql(sqlDialect, rightSqlField)
        );
        sqlFragment.append(sqlDialect.startGroupSeparator());
        sqlFragment.append(new SqlFragment(joinSqlParts, Map.of()));
        sqlFragment.append(sqlDialect.endGroupSeparator());
    }

    /**
     * Uses COALESCE(column, local default) only when the column can be NULL externally and the
     * local type has a non-null default; a null default or an externally non-nullable column gives
     * the bare quoted column.
     */
    protected SqlFragment getOptionalCoalesce(SqlTableColumn sqlTableColumn, ISqlField sqlField) {
        final Object defaultValue = sqlTableColumn.getLocalType().getDefaultValue();
        if (isNullableExternally(sqlTableColumn) && defaultValue != null) {
            return SqlGenerationUtil.fieldWithCoalesce(sqlDialect,
                    sqlField,
                    defaultValue);
        } else {
            return new SqlFragment(SqlGenerationUtil.toSql(sqlDialect, sqlField));
        }
    }
}
