package com.ixdaro.chunks.cells.impl;

import com.ixdaro.chunks.cells.IReadableArrayCursor;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.chunk.IArrayReader;

/**
 * A cursor reading the values of an array through its read methods.
 */
public class ReadableArrayCursor implements IReadableArrayCursor {

	/** The array read. */
	protected final IArrayReader array;

	/** The position read. */
	protected int position;

	/**
	 * Creates a cursor at the first position of the array.
	 *
	 * @param array the array read
	 */
	public ReadableArrayCursor(final IArrayReader array) {
		this.array = array;
	}

	@Override
	public void moveToPosition(final int position) {
		// No bounds check: an out-of-range position only fails on the next read or write, with
		// whatever the array throws.
		this.position = position;
	}

	@Override
	public boolean isNull() {
		return this.array.isNull(this.position);
	}

	@Override
	public Object read() {
		return this.array.read(this.position);
	}

	@Override
	public boolean readBoolean() {
		return this.array.readBoolean(this.position);
	}

	@Override
	public int readInt() {
		return this.array.readInt(this.position);
	}

	@Override
	public long readLong() {
		return this.array.readLong(this.position);
	}

	@Override
	public float readFloat() {
		return this.array.readFloat(this.position);
	}

	@Override
	public double readDouble() {
		return this.array.readDouble(this.position);
	}

	@Override
	public void copyInto(final IWritableCell destination) {
		// Nulls go through writeNull, and any other value goes through the Object path, so
		// primitive values are boxed.
		if (isNull()) {
			destination.writeNull();
		} else {
			destination.write(read());
		}
	}

}
