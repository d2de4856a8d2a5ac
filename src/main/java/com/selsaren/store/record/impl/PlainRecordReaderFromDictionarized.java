/*
 * Presents an encoded record as a plain one by decoding field values as they are read. For each
 * field the provider is asked for a dictionary: with none, the call goes straight to the wrapped
 * record; with one, the wrapped record's field is read as an int position and that position is
 * looked up in the dictionary. The wrapped record is swappable through setDictionarizedRecord, so
 * one wrapper can decode a sequence of records, and it has to be set before any read. getFormat
 * reports the plain format given at construction, not the wrapped record's format.
 */
package com.selsaren.store.record.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;

import java.util.Objects;

/**
 * Implementation of {@link IRecordReader} wrapping another {@link IRecordReader} hiding dictionarization,
 * i.e. the {@link #dictionarizedRecord} reference and its format is considered as dictionarized/encoded
 * and this wrapper decodes values.
 */
public class PlainRecordReaderFromDictionarized extends ARecordReader {

	/** Provider of dictionaries for dictionarized fields */
	protected final IDictionaryProvider dictionaries;

	/** Plain record format */
	protected final IRecordFormat plainFormat;

	/** Current dictionarized record to decode */
	protected IRecordReader dictionarizedRecord;

	/**
	 * Leaves dictionarizedRecord unset, so setDictionarizedRecord has to be called before the
	 * first read.
	 */
	public PlainRecordReaderFromDictionarized(IRecordFormat plainFormat, IDictionaryProvider dictionaries) {
		this.dictionaries = dictionaries;
		this.plainFormat = plainFormat;
	}

	public IRecordReader getDictionarizedRecord() {
		return dictionarizedRecord;
	}

	public void setDictionarizedRecord(IRecordReader dictionarizedRecord) {
		this.dictionarizedRecord = dictionarizedRecord;
	}

	@Override
	public void transfer(Object[] tuple) {
		// A null plain format yields zero fields and leaves the tuple untouched; otherwise the
		// tuple needs at least getFieldCount slots, each filled with a decoded value from read.
		int fieldCount = plainFormat == null ? 0 : plainFormat.getFieldCount();
		for (int c = 0; c < fieldCount; c++) {
			tuple[c] = read(c);
		}
	}

	@Override
	public void transfer(IRecordAcceptor acceptor) {
		// Only the array form of transfer is supported; this overload always throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public IRecordFormat getFormat() {
		return this.plainFormat;
	}

	@Override
	public Object read(int fieldIndex) {
		IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.dictionarizedRecord.read(fieldIndex);
		} else {
			// The encoded field holds a dictionary position, so it is read as an int whatever the
			// field's plain type.
			return dic.read(this.dictionarizedRecord.readInt(fieldIndex));
		}
	}

	@Override
	public boolean readBoolean(int fieldIndex) {
		IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.dictionarizedRecord.readBoolean(fieldIndex);
		} else {
			int position = this.dictionarizedRecord.readInt(fieldIndex);
			// The decoded object is cast and unboxed: a dictionary entry of another type throws
			// ClassCastException, and a null entry throws NullPointerException. The other typed
			// reads behave the same way.
			return (Boolean) dic.read(position);
		}
	}

	@Override
	public int readInt(int fieldIndex) {
		IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.dictionarizedRecord.readInt(fieldIndex);
		} else {
			int position = this.dictionarizedRecord.readInt(fieldIndex);
			return (Integer) dic.read(position);
		}
	}

	@Override
	public long readLong(int fieldIndex) {
		IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.dictionarizedRecord.readLong(fieldIndex);
		} else {
			int position = this.dictionarizedRecord.readInt(fieldIndex);
			return (Long) dic.read(position);
		}
	}

	@Override
	public float readFloat(int fieldIndex) {
		IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.dictionarizedRecord.readFloat(fieldIndex);
		} else {
			int position = this.dictionarizedRecord.readInt(fieldIndex);
			return (Float) dic.read(position);
		}
	}

	@Override
	public double readDouble(int fieldIndex) {
		IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.dictionarizedRecord.readDouble(fieldIndex);
		} else {
			int position = this.dictionarizedRecord.readInt(fieldIndex);
			return (Double) dic.read(position);
		}
	}

	@Override
	public boolean isNull(int fieldIndex) {
		// An encoded null answers at once without a dictionary lookup; otherwise a position whose
		// dictionary entry is null also counts as null.
		if (this.dictionarizedRecord.isNull(fieldIndex)) {
			return true;
		} else {
			return read(fieldIndex) == null;
		}
	}

	@Override
	public int readHashCode(int fieldIndex) {
		IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.dictionarizedRecord.readHashCode(fieldIndex);
		} else {
			// Hash the decoded value, not the dictionary position
			int position = this.dictionarizedRecord.readInt(fieldIndex);
			Object o = dic.read(position);
			// A null decoded value hashes to 0.
			return Objects.hashCode(o);
		}
	}

}
