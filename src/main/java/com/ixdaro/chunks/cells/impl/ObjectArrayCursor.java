package com.ixdaro.chunks.cells.impl;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.selsaren.chunk.IWritableArray;

/**
 * A cursor reading and writing the values of an array through its read and write methods.
 */
public class ObjectArrayCursor extends ReadableArrayCursor implements IArrayCursor {

	/** The array written. */
	protected final IWritableArray writableArray;

	/**
	 * Creates a cursor at the first position of the array.
	 *
	 * @param array the array read and written
	 */
	public ObjectArrayCursor(final IWritableArray array) {
		super(array);
		this.writableArray = array;
	}

	@Override
	public void write(final Object value) {
		// Writes at the position last given to moveToPosition, which is 0 until the first move.
		this.writableArray.write(this.position, value);
	}

	@Override
	public void writeBoolean(final boolean value) {
		this.writableArray.writeBoolean(this.position, value);
	}

	@Override
	public void writeInt(final int value) {
		this.writableArray.writeInt(this.position, value);
	}

	@Override
	public void writeLong(final long value) {
		this.writableArray.writeLong(this.position, value);
	}

	@Override
	public void writeFloat(final float value) {
		this.writableArray.writeFloat(this.position, value);
	}

	@Override
	public void writeDouble(final double value) {
		this.writableArray.writeDouble(this.position, value);
	}

	@Override
	public void writeNull() {
		// Null is written through the Object write; the array has no dedicated null write here.
		this.writableArray.write(this.position, null);
	}

}
