package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.internal.schema.InternalAggregateTable;

import java.util.Comparator;

/**
 *
 * A comparator to order aggregate tables in Descending order for the number of groupby columns
 *
 */
public class AggregateTableComparator implements Comparator<InternalAggregateTable> {

	@Override
	public int compare(InternalAggregateTable table1, InternalAggregateTable table2) {
		// The result is negated so tables with more group-by fields sort first. Negating is safe
		// here because Integer.compare only returns -1, 0 or 1.
		return -Integer.compare(table1.getGroupByFields().size(), table2.getGroupByFields().size());
	}

}
