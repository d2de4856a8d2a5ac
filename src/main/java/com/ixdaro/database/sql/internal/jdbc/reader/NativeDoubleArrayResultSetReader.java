/*
 * Binds a column index to a JdbcDoubleArrayReader set to RETURN_NULL for arrays holding only
 * nulls, via the ANativeArrayResultSetReader base.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.tech.jdbc.internal.read.JdbcDoubleArrayReader;
import com.ixdaro.tech.jdbc.internal.read.JdbcReaderUtils;

public class NativeDoubleArrayResultSetReader extends ANativeArrayResultSetReader {

	public NativeDoubleArrayResultSetReader(int index) {
		super(index, new JdbcDoubleArrayReader(JdbcReaderUtils.ArrayWithOnlyNullBehavior.RETURN_NULL));
	}
}
