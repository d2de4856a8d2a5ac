/*
 * Binds a column index to a JdbcFloatArrayReader set to RETURN_NULL for arrays holding only nulls,
 * via the ANativeArrayResultSetReader base.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.tech.jdbc.internal.read.JdbcFloatArrayReader;
import com.ixdaro.tech.jdbc.internal.read.JdbcReaderUtils;

public class NativeFloatArrayResultSetReader extends ANativeArrayResultSetReader {

	public NativeFloatArrayResultSetReader(int index) {
		super(index, new JdbcFloatArrayReader(JdbcReaderUtils.ArrayWithOnlyNullBehavior.RETURN_NULL));
	}
}
