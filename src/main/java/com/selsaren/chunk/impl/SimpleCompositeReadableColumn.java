package com.selsaren.chunk.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.column.ICompositeColumnCursor;
import com.selsaren.column.ICompositeReadableColumn;

/**
 * A composite column made of given columns, read row by row through a cursor.
 */
public class SimpleCompositeReadableColumn implements ICompositeReadableColumn {

	/** The columns. */
	protected final IArrayReader[] underlyingReaders;

	/** The types of the columns. */
	protected final int[] underlyingTypes;

	/**
	 * Creates a composite column.
	 *
	 * @param underlyingReaders the columns
	 * @param underlyingTypes the types of the columns, in the same order
	 */
	public SimpleCompositeReadableColumn(final IArrayReader[] underlyingReaders, final int[] underlyingTypes) {
		this.underlyingReaders = underlyingReaders;
		this.underlyingTypes = underlyingTypes;
	}

	@Override
	public ICompositeColumnCursor createCursor() {
		// Each cursor is new and has its own row, so several cursors over one column move
		// independently. All of them read the same reader array.
		return new ColumnsReaderWithCursor(this.underlyingReaders);
	}

}
