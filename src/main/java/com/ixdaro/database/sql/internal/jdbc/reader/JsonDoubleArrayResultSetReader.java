/*
 * Binds a column index to a JsonDoubleArrayReader through the AJsonArrayResultSetReader base,
 * typed as double[].
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.tech.jdbc.internal.read.JsonDoubleArrayReader;

public class JsonDoubleArrayResultSetReader extends AJsonArrayResultSetReader<double[]> {

	public JsonDoubleArrayResultSetReader(int index) {
		super(index, new JsonDoubleArrayReader());
	}
}
