/*
 * Binds a column index to a JdbcLongArrayReader set to RETURN_NULL for arrays holding only nulls,
 * via the ANativeArrayResultSetReader base.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.tech.jdbc.internal.read.JdbcLongArrayReader;
import com.ixdaro.tech.jdbc.internal.read.JdbcReaderUtils;

public class NativeLongArrayResultSetReader extends ANativeArrayResultSetReader {

	public NativeLongArrayResultSetReader(int index) {
		super(index, new JdbcLongArrayReader(JdbcReaderUtils.ArrayWithOnlyNullBehavior.RETURN_NULL));
	}
}
