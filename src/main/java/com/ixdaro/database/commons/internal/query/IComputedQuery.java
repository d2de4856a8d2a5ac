package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.commons.internal.query.resolution.IResolvedAggregatedElement;
import com.ixdaro.database.commons.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.database.commons.internal.query.resolution.IResultModel;

/**
 * Non-typed query, after resolution.
 *
 * @param <S> Type of output descriptions
 * @param <A> Type of aggregated values
 */
public interface IComputedQuery<S extends IResolvedSelectionField, A extends IResolvedAggregatedElement> {

	/**
	 * @return the format of the results model.
	 */
	IResultModel<S, A> getResultModel();

}
