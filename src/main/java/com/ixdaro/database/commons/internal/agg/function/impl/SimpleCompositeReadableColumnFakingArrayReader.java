package com.ixdaro.database.commons.internal.agg.function.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.impl.SimpleCompositeReadableColumn;

/**
 * A {@link SimpleCompositeReadableColumn} that also implements {@link IArrayReader}, so that several columns can be passed
 * where a single {@link IArrayReader} is expected.
 *
 * <p>
 * The composite column itself cannot be read: each individual column must be read instead.
 */
public class SimpleCompositeReadableColumnFakingArrayReader extends SimpleCompositeReadableColumn implements IArrayReader {

    /**
     * Creates a composite readable column that underlies a given set of other readable columns.
     *
     * @param underlyingReaders Underlying readers.
     * @param underlyingTypes   Types of the underlying readers.
     */
    public SimpleCompositeReadableColumnFakingArrayReader(IArrayReader[] underlyingReaders, int[] underlyingTypes) {
        // Readers and types are paired by index, in the same way AggregationUdafUtil builds them.
        super(underlyingReaders, underlyingTypes);
    }


    @Override
    public boolean isNull(int i) {
        // Only the combined view refuses to be read. Consumers must go through the underlying
        // columns held by the composite column.
        throw new IllegalStateException("Cannot read a composite column, read each individual column instead");
    }

    @Override
    public Object read(int i) {
        throw new IllegalStateException("Cannot read a composite column, read each individual column instead");
    }
}
