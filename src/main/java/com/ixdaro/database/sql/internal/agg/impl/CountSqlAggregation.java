/*
 * Singleton count-of-rows aggregation whose SQL element has no input fields and asks the dialect
 * for its row-count function. It also supports factorization: scaling is allowed only when the
 * sole aggregable factor is the contributors pseudo-field, and a count already computed elsewhere
 * is re-aggregated by summing it. isCount lets callers recognise either provider, the plain count
 * or the re-aggregation sum.
 */
package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.ISqlFactorizableAggregation;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.SqlGenerationUtil;
import com.ixdaro.database.sql.internal.query.model.ConstantSqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.ISqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.ISqlPart;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.model.SqlPartPlaceholder;
import com.ixdaro.database.sql.internal.query.model.SqlPartString;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.pivot.agg.IAggregatedElement;
import lombok.ToString;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Main implementation of {@link ISqlAggregation} for "count(*)" aggregation. Computes the number of
 * rows in each chunk.
 */
@ToString
public class CountSqlAggregation implements ISqlFactorizableAggregation {
  /**
   * Ignores the fields; the fragment holds only the dialect's row-count SQL with no parameters.
   */
  private static final ISqlExpressionProvider COUNT_SQL_PROVIDER =
          (fields, sqlDialect) -> new SqlFragment(sqlDialect.countRowsFunction(), Map.of());
  /** The count expression. */
  public static final SqlAggregationElement COUNT_EXPRESSION =
      new SqlAggregationElement(
          StandardTypes.NULLABLE_LONG, Collections.emptyList(), COUNT_SQL_PROVIDER);

  /**
   * Renders the dialect's sum around a placeholder, then substitutes the rendered first field. For
   * example, if the dialect returns the parts "SUM(", placeholder, ")" and the field renders as c,
   * the result is SUM(c).
   */
  private static final ConstantSqlExpressionProvider SUM_REAGG_EXPRESSION_PROVIDER =
      (fields, sqlDialect) -> {
        // Generate the SQL corresponding to the column in which count rows where computed
        final String sqlField = SqlGenerationUtil.toSql(sqlDialect, fields.get(0));
        // Generate the SQL corresponding to the re-aggregation sum function
        final List<ISqlPart> sqlParts = sqlDialect.sumFunction(new SqlPartPlaceholder());
        // Replace the placeholder with the column field
        final StringBuilder sb = new StringBuilder();
        sqlParts.forEach(
            p -> {
              if (p instanceof SqlPartString) {
                sb.append(((SqlPartString) p).sql());
              } else {
                // Every part that is not a SqlPartString is treated as the placeholder, so fields
                // after the first are never used.
                sb.append(sqlField);
              }
            });
        return sb.toString();
      };

  /** The unique instance. */
  public static final CountSqlAggregation INSTANCE = new CountSqlAggregation();

  /** Constructor. */
  private CountSqlAggregation() {}

  @Override
  public List<SqlAggregationElement> getSqlAggregationElements(final List<SqlQueryTableField> sqlFields) {
    // Input fields are ignored, since counting rows needs no column.
    return List.of(COUNT_EXPRESSION);
  }

  @Override
  public IArrayReader transformResultingColumn(final List<IArrayReader> columns) {
    AggregationUtil.ensureResultingColumnCount(columns, 1);
    return columns.get(0);
  }

  @Override
  public IFieldType getOutputType() {
    return StandardTypes.NULLABLE_LONG;
  }

  @Override
  public List<IAggregatedElement> getScalingAggregation(
      final IAggregatedElement agg,
      final List<FieldPath> commonFactorFields,
      final List<FieldPath> aggregableFactorFields) {
    // A row count has no common factors, so any given one is rejected.
    if (!commonFactorFields.isEmpty()) {
      throw new IllegalArgumentException(
          "Unexpected common factors in Count factorization: " + commonFactorFields);
    }
    // Exactly one aggregable factor, the contributors path, is accepted; an empty list or any
    // extra path fails.
    if (!containsOnlyCountPseudoField(aggregableFactorFields)) {
      throw new IllegalArgumentException(
          "Unexpected aggregable factors in Count factorization: " + aggregableFactorFields);
    }
    // Scaling a count is done with a plain count aggregation.
    return List.of(AggregationUtil.count());
  }

  @Override
  public List<SqlAggregationElement> getReAggregationElements(
      final IAggregatedElement agg, final List<? extends ISqlField> sqlFields) {
    // Counts coming from sub-results are combined by summing them, typed as nullable long like the
    // original count.
    return List.of(
        new SqlAggregationElement(
            StandardTypes.NULLABLE_LONG, sqlFields, SUM_REAGG_EXPRESSION_PROVIDER));
  }

  public static boolean isCount(final ISqlExpressionProvider expressionProvider) {
    // Lambdas keep object identity for equals, so only these two static instances match; a new
    // lambda with identical code would not.
    return COUNT_SQL_PROVIDER.equals(expressionProvider)
        || SUM_REAGG_EXPRESSION_PROVIDER.equals(expressionProvider);
  }

  private static boolean containsOnlyCountPseudoField(final List<FieldPath> fields) {
    return fields.size() == 1
        && fields.contains(FieldPath.of("contributors"));
  }
}
