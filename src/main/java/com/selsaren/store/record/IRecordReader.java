package com.selsaren.store.record;

import com.selsaren.chunk.IArrayReader;

import java.util.Arrays;
import java.util.List;

/**
 * Reads the fields of a record, by their index in its {@link IRecordFormat format}.
 */
public interface IRecordReader extends IArrayReader, Cloneable {

	/**
	 * @return the format of the record
	 */
	IRecordFormat getFormat();

	/**
	 * @param fieldName the name of a field
	 * @return the value of that field
	 */
	default Object read(final String fieldName) {
		// An unknown name gives index -1, which is passed on to read(int) unchecked.
		return read(getFormat().getFieldIndex(fieldName));
	}

	/**
	 * @param fieldIndex the index of a field
	 * @return the hash code of the value of that field
	 */
	int readHashCode(int fieldIndex);

	/**
	 * Copies the values of the fields into a tuple.
	 *
	 * @param tuple the array receiving the values, at least as long as the number of fields
	 */
	void transfer(Object[] tuple);

	/**
	 * Writes the values of the fields into an acceptor.
	 *
	 * @param acceptor the acceptor
	 */
	void transfer(IRecordAcceptor acceptor);

	/**
	 * @return a record holding a copy of the values of this one
	 * @throws CloneNotSupportedException if the record cannot be copied
	 */
	IRecord clone() throws CloneNotSupportedException;

	/**
	 * @return the values of the fields of this record, in the order of its format
	 */
	default List<Object> toList() {
		// Arrays.asList gives a fixed-size list backed by the tuple: set works, while add and
		// remove throw.
		final Object[] tuple = new Object[getFormat().getFieldCount()];
		transfer(tuple);
		return Arrays.asList(tuple);
	}

}
