package com.ixdaro.composer.records.internal;

import com.ixdaro.table.ITableCursor;
import com.selsaren.store.query.impl.ACursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.impl.ChunkRecordReader;

/**
 * A record cursor over the rows of a table, from row 0 to the given size.
 */
public class TableCursorToRecordCursorAdapter extends ACursor {

	/** The format of the records. */
	protected final IRecordFormat format;

	/** Reads the current row as a record. */
	protected final ChunkRecordReader reader;

	/** The number of rows. */
	protected final int size;

	/** The current row, -1 before the first one. */
	protected int row = -1;

	/**
	 * @param format the format of the records, one field per column of the table
	 * @param cursor the cursor over the table
	 * @param size the number of rows
	 */
	public TableCursorToRecordCursorAdapter(final IRecordFormat format, final ITableCursor cursor, final int size) {
		this.format = format;
		this.reader = new ChunkRecordReader(format, cursor);
		this.size = size;
	}

	@Override
	public boolean hasNext() {
		// Does not move the cursor. After next() returns false, row equals size, so this stays
		// false until rewind().
		return this.row + 1 < this.size;
	}

	@Override
	public boolean next() {
		if (this.row + 1 < this.size) {
			// The reader is moved to the new row before returning true, so getRecord() already
			// reads that row.
			this.reader.setRow(++this.row);
			return true;
		}
		// Past the end, row is pinned at size, not size + 1. Further calls keep returning false,
		// and getCurrentRow() reports size.
		this.row = this.size;
		return false;
	}

	@Override
	public void rewind() {
		// Only the index is reset. The reader still points at the last row read until the next
		// call to next().
		this.row = -1;
	}

	@Override
	public int getCurrentRow() {
		return this.row;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.format;
	}

	@Override
	public IRecordReader getRecord() {
		return this.reader;
	}

	@Override
	public int transfer(final IWritableRecordBlock<? extends IRecordReader> recordsBuffer, final int[] rowsBuffer, final int maxRows) {
		final int fieldCount = this.format.getFieldCount();
		// This is the identity mapping, so field i of the reader is copied into field i of the
		// buffer. It relies on both having the same fields in the same order.
		final int[] fields = new int[fieldCount];
		for (int i = 0; i < fieldCount; i++) {
			fields[i] = i;
		}
		int count = 0;
		// The limit is tested before next(), so a full buffer never consumes a row that would then
		// be lost.
		while (count < maxRows && next()) {
			recordsBuffer.ensureCapacity(count + 1);
			recordsBuffer.copy(this.reader, fields, count, fields);
			// rowsBuffer needs room for min(maxRows, rows left) entries. Entry k is the table row
			// of buffered record k.
			rowsBuffer[count] = this.row;
			count++;
		}
		return count;
	}

}
