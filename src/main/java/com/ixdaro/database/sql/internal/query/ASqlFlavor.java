package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.commons.internal.agg.AggregationFunctionPluginUtil;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.Map;
import java.util.Set;

/**
 * SQL Flavor implementing basic methods.
 */
public abstract class ASqlFlavor implements ISqlFlavor {

  /**
   * Set of unsupported function keys in a format common to all SQL flavors
   */
  private static final Set<String> UNSUPPORTED_FUNCTIONS_KEYS =
      Set.of("MIN_HISTORY", "MAX_HISTORY", "SINGLE_VALUE");

  /**
   * Map between {@link String aggregation function keys} and {@link ISqlAggregationFunction}
   * objects.
   */
  private final Map<String, ISqlAggregationFunction> aggregationFunctionMap;

  @Override
  public ISqlAggregationFunction resolveAggregationFunction(IAggregatedElement aggregatedElement) {
    // Keys in the unsupported set are rejected before the lookup, even if the map holds an entry
    // for them.
    String key = AggregationFunctionPluginUtil.getAggregationFunctionKey(aggregatedElement);

    AggregationFunctionPluginUtil.checkFunctionIsSupported(UNSUPPORTED_FUNCTIONS_KEYS, key);

    final ISqlAggregationFunction aggregation;
    // A key missing from the map is an error, not a fallback, so every function a flavor supports
    // must be registered in its map.
    if ((aggregation = aggregationFunctionMap.get(key)) != null) {
      return aggregation;
    } else {
      throw new IxdaRoRuntimeException(
          "No aggregation registered for key "
              + key
              + " of aggregated element "
              + aggregatedElement);
    }
  }

  /**
   * Constructor.
   *
   * @param aggregationFunctionMap A map of Sql aggregation functions
   */
  protected ASqlFlavor(Map<String, ISqlAggregationFunction> aggregationFunctionMap) {
    this.aggregationFunctionMap = aggregationFunctionMap;
  }

  /**
   * @return the map of {@link ISqlAggregationFunction aggregation functions} this manager uses.
   */
  protected Map<String, ISqlAggregationFunction> getAggregationFunctionMap() {
    return this.aggregationFunctionMap;
  }
}
