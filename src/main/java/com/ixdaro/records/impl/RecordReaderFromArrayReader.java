package com.ixdaro.records.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.ARecordReader;

import java.util.Objects;

/**
 * Reads the values of an array reader as the fields of a record: field i is position i of the array.
 */
public class RecordReaderFromArrayReader extends ARecordReader {

	/** The array read. */
	protected final IArrayReader underlying;

	/** The format of the records. */
	protected final IRecordFormat format;

	/**
	 * @param underlying the array read
	 * @param format the format of the records
	 */
	public RecordReaderFromArrayReader(final IArrayReader underlying, final IRecordFormat format) {
		this.underlying = underlying;
		this.format = format;
	}

	@Override
	public IRecordFormat getFormat() {
		return this.format;
	}

	@Override
	public Object read(final int fieldIndex) {
		return this.underlying.read(fieldIndex);
	}

	@Override
	public boolean isNull(final int fieldIndex) {
		return this.underlying.isNull(fieldIndex);
	}

	@Override
	public boolean readBoolean(final int fieldIndex) {
		return this.underlying.readBoolean(fieldIndex);
	}

	@Override
	public int readInt(final int fieldIndex) {
		return this.underlying.readInt(fieldIndex);
	}

	@Override
	public long readLong(final int fieldIndex) {
		return this.underlying.readLong(fieldIndex);
	}

	@Override
	public float readFloat(final int fieldIndex) {
		return this.underlying.readFloat(fieldIndex);
	}

	@Override
	public double readDouble(final int fieldIndex) {
		return this.underlying.readDouble(fieldIndex);
	}

	@Override
	public int readHashCode(final int fieldIndex) {
		// Hashes the boxed value, so a null field gives 0 and an int field 5 gives 5.
		return Objects.hashCode(read(fieldIndex));
	}

	@Override
	public void transfer(final Object[] tuple) {
		final int count = this.format.getFieldCount();
		for (int i = 0; i < count; i++) {
			// The count comes from the format, not the tuple. The tuple needs at least that many
			// slots, or ArrayIndexOutOfBoundsException is thrown; slots beyond it are left
			// untouched.
			tuple[i] = read(i);
		}
	}

	@Override
	public void transfer(final IRecordAcceptor acceptor) {
		final int count = this.format.getFieldCount();
		// The acceptor learns the count before any write. If a read throws, transferComplete is
		// not called.
		acceptor.transferStarted(count);
		for (int i = 0; i < count; i++) {
			acceptor.write(i, read(i));
		}
		acceptor.transferComplete();
	}

}
