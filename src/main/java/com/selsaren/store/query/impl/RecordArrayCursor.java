/*
 * Walks a fixed array of records with an index that starts at -1, so the first next() lands on row
 * 0, and reports each row by its array index. next() and hasNext() move and test that index, and
 * getRecord() reads the record under it. transfer() calls next() itself, so it advances the same
 * position; rewind() resets it.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

import java.util.NoSuchElementException;

/**
 * A cursor over an array of records.
 */
public class RecordArrayCursor extends ACursor {

	/** The format of the records. */
	protected final IRecordFormat format;

	/** The records. */
	protected final IRecord[] records;

	/** The index of the current record, -1 before the first one. */
	protected int current = -1;

	/**
	 * @param format the format of the records
	 * @param records the records
	 */
	public RecordArrayCursor(final IRecordFormat format, final IRecord[] records) {
		this.format = format;
		this.records = records;
	}

	@Override
	public boolean hasNext() {
		return this.current + 1 < this.records.length;
	}

	@Override
	public boolean next() {
		// The index stops at records.length instead of growing, so later calls keep returning
		// false and rewind() still restarts cleanly.
		if (this.current < this.records.length) {
			this.current++;
		}
		return this.current < this.records.length;
	}

	@Override
	public void rewind() {
		this.current = -1;
	}

	@Override
	public int getCurrentRow() {
		return this.current;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.format;
	}

	@Override
	public IRecordReader getRecord() {
		// Covers both before the first next() (-1) and past the end (records.length).
		if (this.current < 0 || this.current >= this.records.length) {
			throw new NoSuchElementException("The cursor is not on a record.");
		}
		return this.records[this.current];
	}

	@Override
	public int transfer(final IWritableRecordBlock<? extends IRecordReader> recordsBuffer, final int[] rowsBuffer, final int maxRows) {
		// Identity mapping: field i of each record is copied to field i of the block.
		final int fieldCount = this.format.getFieldCount();
		final int[] fields = new int[fieldCount];
		for (int i = 0; i < fieldCount; i++) {
			fields[i] = i;
		}
		int count = 0;
		// maxRows is tested before next(), so a full buffer never skips a record: with 3 records
		// and maxRows 2, calls return 2 (rows 0, 1), then 1 (row 2), then 0.
		while (count < maxRows && next()) {
			recordsBuffer.ensureCapacity(count + 1);
			recordsBuffer.copy(this.records[this.current], fields, count, fields);
			// rowsBuffer needs at least maxRows slots; slot k gets the array index of the record
			// at block row k.
			rowsBuffer[count] = this.current;
			count++;
		}
		return count;
	}

}
