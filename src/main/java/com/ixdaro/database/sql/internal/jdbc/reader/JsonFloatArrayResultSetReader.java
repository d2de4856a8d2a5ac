/*
 * Binds a column index to a JsonFloatArrayReader through the AJsonArrayResultSetReader base, typed
 * as float[].
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.tech.jdbc.internal.read.JsonFloatArrayReader;

public class JsonFloatArrayResultSetReader extends AJsonArrayResultSetReader<float[]> {

	public JsonFloatArrayResultSetReader(int index) {
		super(index, new JsonFloatArrayReader());
	}
}
