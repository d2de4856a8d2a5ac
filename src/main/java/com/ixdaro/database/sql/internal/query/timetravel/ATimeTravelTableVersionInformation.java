/*
 * Maps each external table to an integer version and lets callers read one table's version,
 * throwing for tables absent from the map.
 */
package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.Map;

/**
 * A particular "version" associated to a set of tables.
 */
public abstract class ATimeTravelTableVersionInformation implements ITimeTravelInformation {

	private final Map<NamedExternalTable, Integer> versionPerTable;

	public ATimeTravelTableVersionInformation(final Map<NamedExternalTable, Integer> versionPerTable) {
		this.versionPerTable = versionPerTable;
	}

	public Integer getVersionForTable(final NamedExternalTable table) {
		// Tests containsKey rather than a null result, so a table mapped to null returns null
		// while an unmapped table throws.
		if (!this.versionPerTable.containsKey(table)) {
			throw new IxdaRoRuntimeException("The required table " + table + " does not support time travel.");
		}
		return versionPerTable.get(table);
	}
}
