/*
 * Binds a column index to a JdbcObjectArrayReader, built with no arguments, via the
 * ANativeArrayResultSetReader base.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.tech.jdbc.internal.read.JdbcObjectArrayReader;

public class NativeObjectArrayResultSetReader extends ANativeArrayResultSetReader {

	public NativeObjectArrayResultSetReader(int index) {
		super(index, new JdbcObjectArrayReader());
	}
}
