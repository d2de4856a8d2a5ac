package com.selsaren.store.record;

import com.selsaren.chunk.IWritableArray;

/**
 * A record whose fields can be written.
 */
public interface IWritableRecord extends IRecord, IWritableArray {
}
