package com.selsaren.store.record.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;

/**
 * Implementation of {@link IRecordReader} wrapping a plain {@link IRecordReader}: the fields having a dictionary are
 * read as their position in it. It is the reverse of {@link PlainRecordReaderFromDictionarized}.
 */
public class DictionarizedRecordReaderFromPlain extends ARecordReader {

	/** Provider of dictionaries for dictionarized fields */
	protected final IDictionaryProvider dictionaries;

	/** Dictionarized record format */
	protected final IRecordFormat dictionarizedFormat;

	/** Current plain record to encode */
	protected IRecordReader plainRecord;

	/**
	 * No plain record is set here: setPlainRecord must be called before any read.
	 */
	public DictionarizedRecordReaderFromPlain(final IRecordFormat dictionarizedFormat, final IDictionaryProvider dictionaries) {
		this.dictionarizedFormat = dictionarizedFormat;
		this.dictionaries = dictionaries;
	}

	public IRecordReader getPlainRecord() {
		return this.plainRecord;
	}

	/**
	 * Can be called again to move on to the next plain record without a new reader. Positions are
	 * then looked up from the new record.
	 */
	public void setPlainRecord(final IRecordReader plainRecord) {
		this.plainRecord = plainRecord;
	}

	@Override
	public IRecordFormat getFormat() {
		return this.dictionarizedFormat;
	}

	/**
	 * @param fieldIndex the index of a dictionarized field
	 * @param dic its dictionary
	 * @return the position of the plain value in the dictionary, which must hold it
	 */
	@SuppressWarnings("unchecked")
	protected int position(final int fieldIndex, final IDictionary<?> dic) {
		// The unchecked cast lets any plain value be looked up. The dictionary is expected to hold
		// values of the field's plain type.
		return ((IDictionary<Object>) dic).getPosition(this.plainRecord.read(fieldIndex));
	}

	@Override
	public Object read(final int fieldIndex) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		// A field with a dictionary reads as a boxed Integer position, whatever its plain type.
		return dic == null ? this.plainRecord.read(fieldIndex) : Integer.valueOf(position(fieldIndex, dic));
	}

	@Override
	public int readInt(final int fieldIndex) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		return dic == null ? this.plainRecord.readInt(fieldIndex) : position(fieldIndex, dic);
	}

	@Override
	public long readLong(final int fieldIndex) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		return dic == null ? this.plainRecord.readLong(fieldIndex) : position(fieldIndex, dic);
	}

	@Override
	public float readFloat(final int fieldIndex) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		// For a field with a dictionary, the int position is widened to the requested type.
		return dic == null ? this.plainRecord.readFloat(fieldIndex) : position(fieldIndex, dic);
	}

	@Override
	public double readDouble(final int fieldIndex) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		return dic == null ? this.plainRecord.readDouble(fieldIndex) : position(fieldIndex, dic);
	}

	@Override
	public boolean readBoolean(final int fieldIndex) {
		return this.plainRecord.readBoolean(fieldIndex);
	}

	/**
	 * A dictionarized field is never null: the null value has its own position.
	 */
	@Override
	public boolean isNull(final int fieldIndex) {
		return this.dictionaries.getDictionary(fieldIndex) == null && this.plainRecord.isNull(fieldIndex);
	}

	@Override
	public int readHashCode(final int fieldIndex) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		// Integer.hashCode of the position, which equals the hash code of the Integer that read
		// returns.
		return dic == null ? this.plainRecord.readHashCode(fieldIndex) : Integer.hashCode(position(fieldIndex, dic));
	}

	@Override
	public void transfer(final Object[] tuple) {
		// With no format set, nothing is copied.
		final int fieldCount = this.dictionarizedFormat == null ? 0 : this.dictionarizedFormat.getFieldCount();
		for (int c = 0; c < fieldCount; c++) {
			tuple[c] = read(c);
		}
	}

	@Override
	public void transfer(final IRecordAcceptor acceptor) {
		final int fieldCount = this.dictionarizedFormat.getFieldCount();
		acceptor.transferStarted(fieldCount);
		for (int c = 0; c < fieldCount; c++) {
			acceptor.write(c, read(c));
		}
		acceptor.transferComplete();
	}

}
