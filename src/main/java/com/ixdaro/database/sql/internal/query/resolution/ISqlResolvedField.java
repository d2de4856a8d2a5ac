package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;

import java.util.List;

/**
 * Provides informations about a field corresponding
 * to a field name.
 *
 */
public interface ISqlResolvedField {

	/**
	 * @return list of sql-columns queried
	 */
	List<SqlColumn> getSqlColumns();

	/**
	 * Creates a custom {@link IResponseReaderCreator} to read this field.
	 *
	 * @return an optional response-reader-creator, may be {@code null}
	 */
	IResponseReaderCreator<?> getCustomReaderCreator();
}
