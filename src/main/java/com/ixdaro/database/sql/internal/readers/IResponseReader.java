package com.ixdaro.database.sql.internal.readers;

/**
 * Interface for classes that can read data from a database response.
 *
 */
public interface IResponseReader {

	// marker interface
}
