package com.ixdaro.database.commons.internal.agg.impl;

import com.ixdaro.chunks.cells.IReadableArrayCursor;
import com.ixdaro.chunks.cells.impl.ReadableArrayCursor;
import com.selsaren.agg.IHistory;
import com.selsaren.chunk.IDecoratedArray;

/**
 * Abstract implementation of the {@link IDecoratedArray} interface representing a read only decorated column. This class fill the {@link
 * #setDecoratedValue(int, IHistory)} method with an error since the decorated column is read only.
 *
 */
public abstract class AReadOnlyDecoratedArray<K> implements IDecoratedArray<IHistory, K> {


    /**
     * Constructor.
     */
    protected AReadOnlyDecoratedArray() {
    }

    @Override
    public void setDecoratedValue(final int position, final IHistory value) {
        // Values are derived from underlying columns, so any write always fails.
        throw new IllegalStateException("This decorated array is read only.");
    }

    @Override
    public Object read(final int position) {
        // Plain reads always fail. Callers must use getDecoratedValue, which builds the history
        // object.
        throw new IllegalStateException("Cannot read this decorated array, use getDecoratedValue");
    }


    @Override
    public IReadableArrayCursor createArrayCursor() {
        return new ReadableArrayCursor(this);
    }


}
