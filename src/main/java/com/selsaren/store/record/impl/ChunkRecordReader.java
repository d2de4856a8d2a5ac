package com.selsaren.store.record.impl;

import com.ixdaro.table.ITableCursor;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;

import java.util.Objects;

/**
 * Reads a row of a table as a record: each field is the column of the same index.
 */
public class ChunkRecordReader extends ARecordReader {

	/** The format of the records. */
	protected final IRecordFormat format;

	/** The cursor over the table. */
	protected final ITableCursor cursor;

	/**
	 * @param format the format of the records
	 * @param cursor the cursor over the table, one column per field
	 */
	public ChunkRecordReader(final IRecordFormat format, final ITableCursor cursor) {
		this.format = format;
		this.cursor = cursor;
	}

	/**
	 * Moves the reader to a row of the table.
	 *
	 * @param row the row
	 */
	public void setRow(final int row) {
		// Every read goes through the shared cursor, so moving the row changes what this reader
		// returns. Use clone() to keep the values.
		this.cursor.moveToRow(row);
	}

	@Override
	public IRecordFormat getFormat() {
		return this.format;
	}

	@Override
	public Object read(final int fieldIndex) {
		return this.cursor.read(fieldIndex);
	}

	@Override
	public boolean isNull(final int fieldIndex) {
		return this.cursor.isNull(fieldIndex);
	}

	@Override
	public boolean readBoolean(final int fieldIndex) {
		return this.cursor.readBoolean(fieldIndex);
	}

	@Override
	public int readInt(final int fieldIndex) {
		return this.cursor.readInt(fieldIndex);
	}

	@Override
	public long readLong(final int fieldIndex) {
		return this.cursor.readLong(fieldIndex);
	}

	@Override
	public float readFloat(final int fieldIndex) {
		return this.cursor.readFloat(fieldIndex);
	}

	@Override
	public double readDouble(final int fieldIndex) {
		return this.cursor.readDouble(fieldIndex);
	}

	@Override
	public int readHashCode(final int fieldIndex) {
		// Hashes the boxed value, so it agrees with Objects.equals on read values as used by
		// ARecordReader.equals.
		return Objects.hashCode(read(fieldIndex));
	}

	@Override
	public void transfer(final Object[] tuple) {
		final int count = this.format.getFieldCount();
		for (int i = 0; i < count; i++) {
			// The tuple must be at least as long as the field count. Entries past it are left
			// untouched.
			tuple[i] = read(i);
		}
	}

	@Override
	public void transfer(final IRecordAcceptor acceptor) {
		final int count = this.format.getFieldCount();
		// The acceptor is told the field count before any write, and is told of completion only
		// after the last write.
		acceptor.transferStarted(count);
		for (int i = 0; i < count; i++) {
			acceptor.write(i, read(i));
		}
		acceptor.transferComplete();
	}

}
