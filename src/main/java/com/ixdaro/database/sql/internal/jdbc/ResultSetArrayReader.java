/*
 * Exposes the current row of a JDBC ResultSet as an IArrayReader. Each position is served by the
 * reader at the same index in the list, and every reader extracts its value from the one shared
 * result set. Values come from whichever row the cursor is on, so the caller moves the cursor
 * between rows.
 */
package com.ixdaro.database.sql.internal.jdbc;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.fwk.services.NotImplementedException;
import com.selsaren.store.record.IRecord;

import java.sql.ResultSet;
import java.util.List;

/**
 * A delegator that delegates read instructions to sub-reader objects.
 *
 */
public class ResultSetArrayReader implements IArrayReader {

	private final ResultSet resultSet;

	/**
	 * Index in this list equals the record position; a position outside the list throws
	 * IndexOutOfBoundsException.
	 */
	private final List<IResultSetReader> readers;

	/**
	 * Constructor.
	 *
	 * @param resultSet
	 * @param readers
	 */
	public ResultSetArrayReader(ResultSet resultSet, List<IResultSetReader> readers) {
		super();
		this.resultSet = resultSet;
		this.readers = readers;
	}

	@Override
	public boolean isNull(int position) {
		// Performs a full read and compares it with null, so checking and then reading a position
		// reads the column twice.
		return readers.get(position).read(resultSet) == null;
	}

	@Override
	public Object read(int position) {
		return readers.get(position).read(resultSet);
	}

	@Override
	public boolean readBoolean(int position) {
		return readers.get(position).readBoolean(resultSet);
	}

	@Override
	public int readInt(int position) {
		return readers.get(position).readInt(resultSet);
	}

	@Override
	public long readLong(int position) {
		return readers.get(position).readLong(resultSet);
	}

	@Override
	public double readDouble(int position) {
		return readers.get(position).readDouble(resultSet);
	}

	@Override
	public float readFloat(int position) {
		return readers.get(position).readFloat(resultSet);
	}

	@Override
	public IRecord clone() {
		// Always throws: the reader holds no copy of the row, only the shared live result set.
		throw new NotImplementedException("Can not be cloned");
	}

}
