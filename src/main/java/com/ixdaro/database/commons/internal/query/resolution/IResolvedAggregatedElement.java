/*
 * Exposes the aggregated element behind a resolved aggregation.
 */
package com.ixdaro.database.commons.internal.query.resolution;

import com.selsaren.pivot.agg.IAggregatedElement;

public interface IResolvedAggregatedElement {

  IAggregatedElement getAggregatedElement();

}
