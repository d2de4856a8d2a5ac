package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.SqlGenerationUtil;
import com.ixdaro.database.sql.internal.query.model.ISqlPart;
import com.ixdaro.database.sql.internal.query.model.SqlPartPlaceholder;

import java.util.List;
import java.util.function.BiFunction;

/**
 * Function that, given a {@link ISqlDialect} and a {@link SqlPartPlaceholder}, returns the list of
 * SQL elements resulting from the transformation of the latter one with the former one.
 */
@FunctionalInterface
public interface SqlDialectSingleFieldFunction
    extends BiFunction<ISqlDialect, SqlPartPlaceholder, List<ISqlPart>> {

  /**
   * Composes two functions by nesting the second one inside the first one.
   *
   * @param before Function whose output contains the placeholder to replace.
   * @param after Function whose output replaces the placeholder in the output of {@code before}.
   * @return Resulting SQL transformation, equivalent to {@code before(after(placeholder))}.
   */
  static SqlDialectSingleFieldFunction compose(
      SqlDialectSingleFieldFunction before, SqlDialectSingleFieldFunction after) {
    // The same placeholder is handed to both functions, so the output of before must contain it
    // for the replacement to take effect. For example, with sum and abs, before gives
    // sum(placeholder) and after gives abs(placeholder), so the result reads
    // sum(abs(placeholder)).
    return (sqlDialect, placeHolder) ->
        SqlGenerationUtil.replacePlaceholder(
            before.apply(sqlDialect, placeHolder),
            placeHolder,
            after.apply(sqlDialect, placeHolder));
  }
}
