/*
 * Binds a column index to a JsonIntegerArrayReader through the AJsonArrayResultSetReader base,
 * typed as int[].
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.tech.jdbc.internal.read.JsonIntegerArrayReader;

public class JsonIntArrayResultSetReader extends AJsonArrayResultSetReader<int[]> {

	public JsonIntArrayResultSetReader(int index) {
		super(index, new JsonIntegerArrayReader());
	}
}
