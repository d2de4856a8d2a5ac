/*
 * Base for readers that take values from several columns; it holds the list of column indices and
 * its size for subclasses.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.util.List;

public abstract class MultiResultSetReader implements IResultSetReader {

	/** indices to read data from. */
	private final List<Integer> indices;

	private final int size;

	/**
	 * Constructor.
	 *
	 * @param indices
	 */
	protected MultiResultSetReader(List<Integer> indices) {
		this.indices = indices;
		// The count is taken once here, so getSize keeps this number even if the passed list is
		// changed later.
		this.size = indices.size();
	}

	/** @return the indices */
	public List<Integer> getIndices() {
		return indices;
	}
	public int getSize() {
		return size;
	}
}
