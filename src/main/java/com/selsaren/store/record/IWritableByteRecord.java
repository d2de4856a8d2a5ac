package com.selsaren.store.record;

/**
 * A byte record whose fields can be written.
 */
public interface IWritableByteRecord extends IByteRecord, IWritableRecord {
}
