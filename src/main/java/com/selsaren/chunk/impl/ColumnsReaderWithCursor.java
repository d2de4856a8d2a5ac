package com.selsaren.chunk.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.column.ICompositeColumnCursor;
import com.selsaren.vector.IVector;

/**
 * A read-only cursor over the same row of several columns: the position given to its read methods
 * is the index of a column.
 */
public class ColumnsReaderWithCursor implements ICompositeColumnCursor {

	/** The columns read. */
	protected final IArrayReader[] columns;

	/** The row read. */
	protected int row;

	/**
	 * Creates a cursor at the first row of the given columns.
	 *
	 * @param columns the columns read
	 */
	public ColumnsReaderWithCursor(final IArrayReader[] columns) {
		this.columns = columns;
	}

	@Override
	public void moveToRow(final int position) {
		// There is no bounds check here. The row is only used by later reads, and they decide what
		// an out-of-range row does.
		this.row = position;
	}

	@Override
	public void resetValues(final int position) {
		// The cursor is read only: every method that would change values throws.
		throw readOnly();
	}

	@Override
	public boolean isNull(final int column) {
		// column indexes the columns array. The row is whatever moveToRow last set, 0 before the
		// first call.
		return this.columns[column].isNull(this.row);
	}

	@Override
	public Object read(final int column) {
		return this.columns[column].read(this.row);
	}

	@Override
	public boolean readBoolean(final int column) {
		return this.columns[column].readBoolean(this.row);
	}

	@Override
	public int readInt(final int column) {
		return this.columns[column].readInt(this.row);
	}

	@Override
	public long readLong(final int column) {
		return this.columns[column].readLong(this.row);
	}

	@Override
	public float readFloat(final int column) {
		return this.columns[column].readFloat(this.row);
	}

	@Override
	public double readDouble(final int column) {
		return this.columns[column].readDouble(this.row);
	}

	@Override
	public IVector readVector(final int column) {
		return this.columns[column].readVector(this.row);
	}

	/**
	 * Vectors read through this cursor belong to the columns: none is writable.
	 */
	@Override
	public boolean isVectorWritable(final int column) {
		return false;
	}

	@Override
	public IVector allocateVector(final int column, final int vectorLength) {
		throw readOnly();
	}

	@Override
	public void write(final int column, final IVector value) {
		throw readOnly();
	}

	@Override
	public void write(final int column, final Object value) {
		throw readOnly();
	}

	private UnsupportedOperationException readOnly() {
		// A new exception is built each time, so each throw carries its own stack trace.
		return new UnsupportedOperationException("The columns are read only");
	}

}
