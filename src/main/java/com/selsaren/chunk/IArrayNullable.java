package com.selsaren.chunk;

/**
 * Marks an array that can hold null values, which {@link IArrayReader#isNull(int)} reports.
 */
public interface IArrayNullable {

}
