/*
 * Binds a column index and an element class to a JsonObjectArrayReader through the
 * AJsonArrayResultSetReader base, typed as Object[].
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.tech.jdbc.internal.read.JsonObjectArrayReader;

public class JsonObjectArrayResultSetReader extends AJsonArrayResultSetReader<Object[]> {

	public JsonObjectArrayResultSetReader(int index, Class<?> contentClazz) {
		super(index, new JsonObjectArrayReader(contentClazz));
	}
}
