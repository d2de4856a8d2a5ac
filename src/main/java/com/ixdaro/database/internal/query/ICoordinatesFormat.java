package com.ixdaro.database.internal.query;

import com.selsaren.store.record.IRecordFormat;

/**
 * Format of the coordinates of the points of an aggregate query result: one field per group-by field, with
 * its alias and its plain type.
 */
public interface ICoordinatesFormat extends IRecordFormat {
}
