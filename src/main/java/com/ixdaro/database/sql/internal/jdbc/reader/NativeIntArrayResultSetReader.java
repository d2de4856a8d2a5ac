/*
 * Binds a column index to a JdbcIntegerArrayReader set to RETURN_NULL for arrays holding only
 * nulls, via the ANativeArrayResultSetReader base.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.tech.jdbc.internal.read.JdbcIntegerArrayReader;
import com.ixdaro.tech.jdbc.internal.read.JdbcReaderUtils;

public class NativeIntArrayResultSetReader extends ANativeArrayResultSetReader {

	public NativeIntArrayResultSetReader(int index) {
		super(index, new JdbcIntegerArrayReader(JdbcReaderUtils.ArrayWithOnlyNullBehavior.RETURN_NULL));
	}
}
