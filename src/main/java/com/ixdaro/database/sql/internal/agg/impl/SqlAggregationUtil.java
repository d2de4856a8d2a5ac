package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.type.IFieldType;
import com.selsaren.chunk.IArrayReader;
import com.syvirel.fwk.util.MessageUtil;

import java.util.List;

/**
 * Utility class providing methods for SQL aggregations and re-aggregations.
 */
public class SqlAggregationUtil {

	/** Private constructor */
	private SqlAggregationUtil() {}

	/**
	 * Create a {@link LongVectorArrayReader reader for long vectors} or a {@link DoubleVectorArrayReader reader for double vectors},
	 * depending on the expected type.
	 * @param columns List of columns to read from
	 * @param expectedType The expected {@link IFieldType type} of the resulting vectors.
	 */
	public static IArrayReader createMultiColumnVectorReader(
			List<IArrayReader> columns,
			IFieldType expectedType) {
		// Only long and double arrays are supported; any other content type throws, so a new
		// vector type needs a new reader here.
		return switch (expectedType.getContentType()) {
			case LONG_ARRAY -> new LongVectorArrayReader(new LongArrayReader(columns));
			case DOUBLE_ARRAY -> new DoubleVectorArrayReader(new DoubleArrayReader(columns));
			default ->
					throw new UnsupportedOperationException(MessageUtil.formMessage("Not supported type {}", expectedType));
		};
	}
}
