package com.ixdaro.database.sql.internal.schema;

import lombok.Data;

/**
 * External table given by a raw SQL expression, such as a sub-select or a table function, used as
 * is in the FROM clause.
 */
@Data
public class TableExpression implements IExternalTable {

	/** SQL expression of the table */
	private final String expression;

	@Override
	public String resolveQueryExpression() {
		// Returned verbatim and placed as is in the FROM clause.
		return expression;
	}
}
