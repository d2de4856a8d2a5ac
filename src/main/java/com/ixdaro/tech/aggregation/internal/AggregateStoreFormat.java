package com.ixdaro.tech.aggregation.internal;

import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.store.record.impl.RecordFormat;

/**
 * The {@link RecordFormat record format} of the rows of an {@link IAggregateStore}: one field per
 * column, with the name and data type of the column.
 */
public class AggregateStoreFormat extends RecordFormat {

	/**
	 * Fixed so that serialized formats stay readable as long as the fields do not change.
	 */
	private static final long serialVersionUID = 1L;

	/** Keep public for Externalizable. */
	public AggregateStoreFormat() {
		super();
	}

	/**
	 * @param fieldNames the names of the columns
	 * @param types the data types of the columns
	 */
	protected AggregateStoreFormat(final String[] fieldNames, final int[] types) {
		super(fieldNames, types);
	}

	/**
	 * Returns the format of the rows of an aggregate store.
	 *
	 * @param store the aggregate store
	 * @return the format
	 */
	public static AggregateStoreFormat from(final IAggregateStore store) {
		final int columnCount = store.getColumnCount();
		final String[] names = new String[columnCount];
		final int[] types = new int[columnCount];
		// Field c is column c, so record positions are the store's column indices. A store with no
		// columns gives a format with no fields.
		for (int c = 0; c < columnCount; c++) {
			names[c] = store.getColumnName(c);
			types[c] = store.getColumnDataType(c);
		}
		return new AggregateStoreFormat(names, types);
	}
}
