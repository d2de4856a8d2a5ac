package com.ixdaro.database.internal.view;

/**
 * A view of the data of a database, whose changes are streamed to the listeners registered on it.
 *
 * @see com.ixdaro.database.internal.schema.IInternalDataStreamer
 */
public interface IStreamedView {
}
