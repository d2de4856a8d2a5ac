package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.commons.internal.query.resolution.ReferencedTable;

import lombok.Value;

/**
 * A field description together with the table it is reached through from a base table.
 */
@Value
public class ReferencedSqlField {

	/** Table holding the field, with the join path leading to it. */
	ReferencedTable table;

	/** Description of the field in that table. */
	ISqlFieldDescription field;
}
