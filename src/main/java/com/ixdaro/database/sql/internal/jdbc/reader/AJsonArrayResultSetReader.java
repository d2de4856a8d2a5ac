package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.tech.jdbc.internal.read.AJsonArrayReader;
import com.selsaren.vector.IVector;

import java.sql.ResultSet;

/**
 * Reader that reads a JSON array column into an {@link IVector} based on
 * an horizontal index.
 *
 * @param <T> type of output array elements
 */
public abstract class AJsonArrayResultSetReader<T> extends ASingleResultSetReader {

	/**
	 * This reads the raw column as text, and the JSON reader then turns that text into a vector.
	 */
	private final StringResultSetReader stringReader;
	private final AJsonArrayReader<T> jsonArrayReader;

	/**
	 * Constructor.
	 *
	 * @param horizontalIndex horizontal index of the array in the {@link ResultSet}
	 */
	protected AJsonArrayResultSetReader(final int horizontalIndex, final AJsonArrayReader<T> jsonArrayReader) {
		super(horizontalIndex);
		this.stringReader = new StringResultSetReader(horizontalIndex);
		this.jsonArrayReader = jsonArrayReader;
	}

	@Override
	public final IVector read(final ResultSet resultSet) {
		// The text is read at the same horizontal index this reader was built with.
		final String jsonArray = this.stringReader.read(resultSet);
		return this.jsonArrayReader.read(jsonArray);
	}

}
