/*
 * Exposes one value of a JDBC ResultSet's current row as an IArrayReader. Every call ignores the
 * position and delegates to the single reader, so all positions return the same value.
 */
package com.ixdaro.database.sql.internal.jdbc;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.fwk.services.NotImplementedException;
import com.selsaren.store.record.IRecord;

import java.sql.ResultSet;

/**
 * A delegator that delegate read instructions to its reader object.
 *
 */
public class ResultSetFieldReader implements IArrayReader {

	private final ResultSet resultSet;

	private final IResultSetReader reader;

	/**
	 * Constructor.
	 *
	 * @param resultSet
	 * @param reader
	 */
	public ResultSetFieldReader(final ResultSet resultSet, IResultSetReader reader) {
		super();
		this.resultSet = resultSet;
		this.reader = reader;
	}

	@Override
	public boolean isNull(int position) {
		// Null is detected by performing a full read, so isNull followed by read reads the column
		// twice.
		return this.reader.read(resultSet) == null;
	}

	@Override
	public Object read(int position) {
		return this.reader.read(resultSet);
	}

	@Override
	public boolean readBoolean(int position) {
		return this.reader.readBoolean(resultSet);
	}

	@Override
	public int readInt(int position) {
		return this.reader.readInt(resultSet);
	}

	@Override
	public long readLong(int position) {
		return this.reader.readLong(resultSet);
	}

	@Override
	public double readDouble(int position) {
		return this.reader.readDouble(resultSet);
	}

	@Override
	public float readFloat(int position) {
		return this.reader.readFloat(resultSet);
	}

	@Override
	public IRecord clone() {
		// Always throws NotImplementedException: only the shared live result set is held, never a
		// copy of its values.
		throw new NotImplementedException("Can not be cloned");
	}

}
