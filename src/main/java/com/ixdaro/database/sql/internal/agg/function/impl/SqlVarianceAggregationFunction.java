/*
 * Builds variance aggregations on scalar columns only, under a key given at construction so that
 * one class can serve several variance-related keys. Each vector kind, whether unnested, native
 * array or multi-column, throws NotImplementedException with a shared message. Equality and
 * hashing take the key into account.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.VarianceSqlAggregation;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.impl.UnnestedVectorColumnFieldDescription;
import com.ixdaro.type.IFieldType;
import com.selsaren.fwk.services.NotImplementedException;

import java.util.Objects;

/**
 * Variance related aggregation function, registered under the given plugin key.
 *
 * <p>Vectors are not supported.
 */
public class SqlVarianceAggregationFunction extends ASingleInputSqlAggregationFunction {

  /**
   * Message shared by the three vector overrides below.
   */
  public static final String VARIANCE_INCOMPATIBLE_WITH_VECTOR_MESSAGE =
      "Variance related functions are not supported on vectors";
  /**
   * Key returned by key() and compared in equals and hashCode.
   */
  private final String pluginKey;

  @Override
  public String key() {
    return pluginKey;
  }

  @Override
  protected ISqlAggregation getScalarAggregation(
      final ISingleColumnFieldDescription column, final IFieldType outputType) {
    // Only scalar columns reach a real aggregation, built from the column and the output type.
    return new VarianceSqlAggregation(column, outputType);
  }

  @Override
  protected ISqlAggregation getMultiRowArrayAggregation(
      final UnnestedVectorColumnFieldDescription column, final IFieldType outputType) {
    throw new NotImplementedException(VARIANCE_INCOMPATIBLE_WITH_VECTOR_MESSAGE);
  }

  @Override
  protected ISqlAggregation getNativeArrayAggregation(
      final ISingleColumnFieldDescription column, final IFieldType outputType) {
    throw new NotImplementedException(VARIANCE_INCOMPATIBLE_WITH_VECTOR_MESSAGE);
  }

  @Override
  protected ISqlAggregation getMultiColumnArrayAggregation(
      final IMultiColumnVectorFieldDescription column, final IFieldType outputType) {
    throw new NotImplementedException(VARIANCE_INCOMPATIBLE_WITH_VECTOR_MESSAGE);
  }

  @Override
  public boolean equals(final Object obj) {
    // The parent's equality runs first; the cast below relies on it having returned true for obj.
    if (!super.equals(obj)) {
      return false;
    }
    final SqlVarianceAggregationFunction fobj = (SqlVarianceAggregationFunction) obj;
    // Two instances with equal parent state but different keys, e.g. two variance keys, are
    // unequal.
    return this.pluginKey.equals(fobj.pluginKey);
  }

  @Override
  public int hashCode() {
    // Mixes the key into the parent's hash, so equal objects, which share a key, hash alike.
    return Objects.hash(super.hashCode(), this.pluginKey);
  }

  /**
   * pluginKey must be non-null, since equals calls pluginKey.equals.
   */
  public SqlVarianceAggregationFunction(final String pluginKey) {
    this.pluginKey = pluginKey;
  }
}
