/*
 * Gives record readers copies, equality, hash codes and text built from the field values, using
 * the subclass's getFormat(), transfer(), read() and readHashCode().
 */
package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;

import java.util.Arrays;
import java.util.Objects;

/**
 * Base of the record readers: copies, equality and hash codes are computed from the values of the fields.
 */
public abstract class ARecordReader implements IRecordReader {

	/**
	 * @return the values of the fields
	 */
	protected Object[] toTuple() {
		final Object[] tuple = new Object[getFormat().getFieldCount()];
		transfer(tuple);
		return tuple;
	}

	@Override
	public IRecord clone() {
		// The values are read into a fresh tuple now and handed to the format to build a separate
		// record.
		return getFormat().newRecord(toTuple());
	}

	@Override
	public int hashCode() {
		final IRecordFormat format = getFormat();
		// A null format counts as no fields and hashes to 1; fields hashing to 5 and 7 give (31 +
		// 5) * 31 + 7 = 1123.
		final int count = format == null ? 0 : format.getFieldCount();
		int hash = 1;
		for (int i = 0; i < count; i++) {
			hash = 31 * hash + readHashCode(i);
		}
		return hash;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IRecordReader)) {
			return false;
		}
		final IRecordReader other = (IRecordReader) obj;
		final int count = getFormat().getFieldCount();
		// Only the field count and values are compared, not the formats.
		if (other.getFormat().getFieldCount() != count) {
			return false;
		}
		for (int i = 0; i < count; i++) {
			if (!Objects.equals(read(i), other.read(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return getFormat() == null ? "[]" : Arrays.toString(toTuple());
	}

}
