/*
 * Shared base for SQL aggregations that fixes the output type at construction and returns it
 * unchanged from getOutputType.
 */
package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.type.IFieldType;
import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class ASqlAggregation implements ISqlAggregation {

	/** The resulting type. */
	protected final IFieldType outputType;

	@Override
	public IFieldType getOutputType() {
		return this.outputType;
	}

}
