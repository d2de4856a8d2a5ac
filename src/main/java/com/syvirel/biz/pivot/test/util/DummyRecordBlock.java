/*
 * Exposes a list of record readers as a record block: each row and column read goes to the reader
 * at that row index. The format is taken from the first record, or given directly together with an
 * empty list. Immutability queries throw UnsupportedOperationException.
 */
package com.syvirel.biz.pivot.test.util;

import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DummyRecordBlock implements IRecordBlock<IRecordReader> {

	protected final List<? extends IRecordReader> records;
	protected final IRecordFormat format;

	public DummyRecordBlock(List<? extends IRecordReader> records) {
		this.records = records;
		IRecordFormat format;
		// An empty list makes get(0) throw; the stack trace is printed and the format is left
		// null.
		try {
			format = records.get(0).getFormat();
		}
		catch (Exception e) {
			e.printStackTrace();
			format = null;
		}
		this.format = format;
	}

	public DummyRecordBlock(IRecordFormat format) {
		this.format = format;
		// With this empty list, size() returns 0 and any row access throws
		// IndexOutOfBoundsException.
		this.records = new ArrayList<>();
	}

	@Override
	public int size() {
		return records.size();
	}

	@Override
	public Iterator<IRecordReader> iterator() {
		// The list's iterator is typed by the wildcard subtype, so it is cast, unchecked, to the
		// interface's element type.
		Iterator<IRecordReader> iterator = (Iterator<IRecordReader>) records.iterator();
		return iterator;
	}

	@Override
	public boolean isNull(int row, int column) {
		// The row indexes the list and the column goes to that reader; an out-of-range row throws
		// from the list.
		return records.get(row).isNull(column);
	}

	@Override
	public Object read(int row, int column) {
		return records.get(row).read(column);
	}

	@Override
	public boolean readBoolean(int row, int column) {
		return records.get(row).readBoolean(column);
	}

	@Override
	public int readInt(int row, int column) {
		return records.get(row).readInt(column);
	}

	@Override
	public long readLong(int row, int column) {
		return records.get(row).readLong(column);
	}

	@Override
	public double readDouble(int row, int column) {
		return records.get(row).readDouble(column);
	}

	@Override
	public float readFloat(int row, int column) {
		return records.get(row).readFloat(column);
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return format;
	}

	@Override
	public boolean isImmutable() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void markImmutable() {
		throw new UnsupportedOperationException();
	}

}
