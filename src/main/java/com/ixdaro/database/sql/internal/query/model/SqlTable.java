package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;

import lombok.Value;

/**
 * A data table used as the source of a query, under an alias.
 */
@Value
public class SqlTable implements ISqlView {

	/** The queried table. */
	ISqlDataTable table;

	/** Alias of the table in the query. */
	SanitizedTableIdentifier alias;
}
