package com.ixdaro.database.commons.internal.agg;

import com.ixdaro.database.commons.internal.agg.function.impl.SimpleCompositeReadableColumnFakingArrayReader;
import com.ixdaro.type.IFieldType;
import com.selsaren.chunk.IArrayReader;

import java.util.List;

/**
 * Utility class to create a {@link IArrayReader user defined aggregation function}.
 */
public class AggregationUdafUtil {

    private AggregationUdafUtil() {

    }

    /**
     * Creates a {@link IArrayReader user defined aggregation function}.
     *
     * @param columnReaders        The readers that allow to create the {@link SimpleCompositeReadableColumnFakingArrayReader}.
     * @param sourceColumnDataType The data types of the source columns to handle.
     * @return The UDAF reader.
     */
    public static IArrayReader createUdafReader(final List<IArrayReader> columnReaders, final List<IFieldType> sourceColumnDataType) {
        // The two lists are paired by position: the reader at index i goes with the data type at
        // index i. Both lists must therefore have the same order and the same length.
        return new SimpleCompositeReadableColumnFakingArrayReader(
                columnReaders.toArray(IArrayReader[]::new),
                sourceColumnDataType.stream().mapToInt(IFieldType::getDataType).toArray());
    }

}
