package com.ixdaro.chunks.cells.impl;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.selsaren.chunk.IArrayReader;

/**
 * A read-only cursor that always reads the same position of its array, wherever it is moved: for
 * arrays whose every position holds the same value.
 */
public class ReadableFixedArrayCursor extends ReadableArrayCursor implements IArrayCursor {

	/**
	 * Creates a cursor reading the first position of the array.
	 *
	 * @param array the array read
	 */
	public ReadableFixedArrayCursor(final IArrayReader array) {
		// Always reads position 0.
		this(array, 0);
	}

	/**
	 * Creates a cursor reading the given position of the array.
	 *
	 * @param array the array read
	 * @param position the position always read
	 */
	public ReadableFixedArrayCursor(final IArrayReader array, final int position) {
		super(array);
		// Set after the superclass constructor, which leaves the position at 0.
		this.position = position;
	}

	/**
	 * The position read does not change.
	 */
	@Override
	public void moveToPosition(final int position) {
	}

	@Override
	public void write(final Object value) {
		// Every write throws, though the type is an IArrayCursor, so it can be passed where a
		// writable cursor is expected but never written.
		throw readOnly();
	}

	@Override
	public void writeBoolean(final boolean value) {
		throw readOnly();
	}

	@Override
	public void writeInt(final int value) {
		throw readOnly();
	}

	@Override
	public void writeLong(final long value) {
		throw readOnly();
	}

	@Override
	public void writeFloat(final float value) {
		throw readOnly();
	}

	@Override
	public void writeDouble(final double value) {
		throw readOnly();
	}

	@Override
	public void writeNull() {
		throw readOnly();
	}

	private UnsupportedOperationException readOnly() {
		// A new exception on each call.
		return new UnsupportedOperationException("This cursor is read only");
	}

}
