package com.ixdaro.database.sql.api.schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Full name of a table in an SQL database: its catalog, its schema and its name.
 */
@Getter
@EqualsAndHashCode
@ToString
@RequiredArgsConstructor
public class SqlTableId {

	/** Catalog (database) of the table. */
	private final String catalog;

	/** Schema of the table. */
	private final String schema;

	/** Name of the table. */
	private final String tableName;

}
