/*
 * Binds a column index to a JsonLongArrayReader through the AJsonArrayResultSetReader base, typed
 * as long[].
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.tech.jdbc.internal.read.JsonLongArrayReader;

public class JsonLongArrayResultSetReader extends AJsonArrayResultSetReader<long[]> {

	public JsonLongArrayResultSetReader(int index) {
		super(index, new JsonLongArrayReader());
	}
}
