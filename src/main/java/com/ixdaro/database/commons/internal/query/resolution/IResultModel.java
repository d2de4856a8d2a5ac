/*
 * Pairs the ordered selection fields of a result with its ordered aggregated elements.
 */
package com.ixdaro.database.commons.internal.query.resolution;

import java.util.List;

public interface IResultModel<S extends IResolvedSelectionField, A extends IResolvedAggregatedElement> {

  List<S> getSelectionFields();

  List<A> getAggregatedElements();

}
