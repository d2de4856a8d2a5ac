package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.schema.IExternalTable;

/**
 * Describes one snapshot of the external data that queries can be pinned to.
 */
public interface ITimeTravelInformation {

	/**
	 *
	 * @return
	 * 	{@code true} if the underlying database supports time travel for the considered
	 * 	{@link IExternalTable}, {@code false} otherwise.
	 */
	boolean supportTimeTravelForTable(final IExternalTable table);
}
