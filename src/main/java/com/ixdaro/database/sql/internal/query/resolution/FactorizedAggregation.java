package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.sql.internal.agg.ISqlFactorizableAggregation;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.List;

/**
 * Represents a factorization of an aggregation.
 */
public class FactorizedAggregation {

  /** The queried element, i.e. the aggregation to factorize. */
  private final IAggregatedElement queriedElement;
  /** The SQL aggregation used for the factorization. */
  private final ISqlFactorizableAggregation sqlAggregation;
  /** The common factor fields. */
  private final List<FieldPath> commonFactorFields;
  /** The aggregable factor fields. */
  private final List<FieldPath> aggregableFactorFields;

  /**
   * The lists are kept as given, not copied, so changes the caller makes to them later show up in
   * both getters.
   */
  public FactorizedAggregation(
      IAggregatedElement queriedElement,
      ISqlFactorizableAggregation sqlAggregation,
      List<FieldPath> commonFactorFields,
      List<FieldPath> aggregableFactorFields
  ) {
    this.queriedElement = queriedElement;
    this.sqlAggregation = sqlAggregation;
    this.commonFactorFields = commonFactorFields;
    this.aggregableFactorFields = aggregableFactorFields;
  }

  /**
   * Returns the scaling aggregations.
   */
  public List<IAggregatedElement> getScalingAggregation() {
    // Delegates to the SQL aggregation, passing the queried element together with the common and
    // aggregable factor fields it was built with.
    return sqlAggregation.getScalingAggregation(queriedElement, commonFactorFields, aggregableFactorFields);
  }

  /**
   * Returns the list of re-aggregation elements.
   */
  public List<SqlAggregationElement> getReAggregationElements(List<? extends ISqlField> sqlFields) {
    // Only the queried element goes to the SQL aggregation here; the factor fields are not used
    // when building re-aggregation elements.
    return sqlAggregation.getReAggregationElements(this.queriedElement, sqlFields);
  }
}
