package com.ixdaro.util.cells.impl;

import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;

/**
 * A cell able to hold a value of any type. Primitive values are held without boxing.
 * <p>
 * Reading a value with another primitive type than the written one converts it like a Java cast.
 */
public class MultiTypeCell implements IReadableCell, IWritableCell {

	/** The kinds of value a cell can hold. */
	private enum Kind {
		NULL, OBJECT, BOOLEAN, INT, LONG, FLOAT, DOUBLE
	}

	/** The kind of the held value. */
	private Kind kind = Kind.NULL;

	/** The held object, when {@link #kind} is {@link Kind#OBJECT}. */
	private Object object;

	/** The held integral or boolean value. */
	private long longValue;

	/** The held floating value. */
	private double doubleValue;

	/**
	 * Creates a cell holding {@code null}.
	 *
	 * @return the new cell
	 */
	public static MultiTypeCell empty() {
		return new MultiTypeCell();
	}

	@Override
	public boolean isNull() {
		// write(null) sets kind OBJECT with a null object, so that case must count as null too,
		// not only kind NULL.
		return this.kind == Kind.NULL || this.kind == Kind.OBJECT && this.object == null;
	}

	@Override
	public Object read() {
		switch (this.kind) {
		case OBJECT:
			return this.object;
		case BOOLEAN:
			// Booleans are stored as 1 or 0 in longValue.
			return this.longValue != 0;
		case INT:
			return (int) this.longValue;
		case LONG:
			return this.longValue;
		case FLOAT:
			// A float is stored widened to double; narrowing it back gives the exact float that
			// was written.
			return (float) this.doubleValue;
		case DOUBLE:
			return this.doubleValue;
		default:
			return null;
		}
	}

	@Override
	public boolean readBoolean() {
		switch (this.kind) {
		case BOOLEAN:
			return this.longValue != 0;
		case OBJECT:
			// A null object fails on unboxing with a NullPointerException; a non-Boolean object
			// fails with a ClassCastException.
			return (Boolean) this.object;
		default:
			throw new ClassCastException("The cell does not hold a boolean: " + this);
		}
	}

	@Override
	public int readInt() {
		switch (this.kind) {
		case INT:
		case LONG:
			// A long is narrowed like a Java cast, keeping the low 32 bits: 4294967297L reads as
			// 1.
			return (int) this.longValue;
		case FLOAT:
		case DOUBLE:
			// As with a Java cast, NaN reads as 0 and out-of-range values clamp to
			// Integer.MIN_VALUE or MAX_VALUE.
			return (int) this.doubleValue;
		default:
			// NULL and BOOLEAN also end here, and asNumber throws for them.
			return asNumber().intValue();
		}
	}

	@Override
	public long readLong() {
		switch (this.kind) {
		case INT:
		case LONG:
			return this.longValue;
		case FLOAT:
		case DOUBLE:
			return (long) this.doubleValue;
		default:
			return asNumber().longValue();
		}
	}

	@Override
	public float readFloat() {
		switch (this.kind) {
		case INT:
		case LONG:
			// A long above 2^24 may lose precision as a float.
			return this.longValue;
		case FLOAT:
		case DOUBLE:
			return (float) this.doubleValue;
		default:
			return asNumber().floatValue();
		}
	}

	@Override
	public double readDouble() {
		switch (this.kind) {
		case INT:
		case LONG:
			return this.longValue;
		case FLOAT:
		case DOUBLE:
			return this.doubleValue;
		default:
			return asNumber().doubleValue();
		}
	}

	/**
	 * Returns the held object as a number.
	 *
	 * @return the number
	 * @throws ClassCastException if the cell holds no number
	 */
	private Number asNumber() {
		if (this.kind != Kind.OBJECT || !(this.object instanceof Number)) {
			throw new ClassCastException("The cell does not hold a number: " + this);
		}
		return (Number) this.object;
	}

	@Override
	public void copyInto(final IWritableCell destination) {
		switch (this.kind) {
		case OBJECT:
			destination.write(this.object);
			break;
		case BOOLEAN:
			destination.writeBoolean(this.longValue != 0);
			break;
		case INT:
			destination.writeInt((int) this.longValue);
			break;
		case LONG:
			destination.writeLong(this.longValue);
			break;
		case FLOAT:
			destination.writeFloat((float) this.doubleValue);
			break;
		case DOUBLE:
			destination.writeDouble(this.doubleValue);
			break;
		default:
			destination.writeNull();
		}
	}

	@Override
	public void write(final Object value) {
		this.kind = Kind.OBJECT;
		this.object = value;
	}

	@Override
	public void writeBoolean(final boolean value) {
		setPrimitive(Kind.BOOLEAN, value ? 1L : 0L);
	}

	@Override
	public void writeInt(final int value) {
		setPrimitive(Kind.INT, value);
	}

	@Override
	public void writeLong(final long value) {
		setPrimitive(Kind.LONG, value);
	}

	@Override
	public void writeFloat(final float value) {
		this.kind = Kind.FLOAT;
		// Drops the old object reference so it is no longer kept reachable by the cell; kind alone
		// decides what is read.
		this.object = null;
		this.doubleValue = value;
	}

	@Override
	public void writeDouble(final double value) {
		this.kind = Kind.DOUBLE;
		this.object = null;
		this.doubleValue = value;
	}

	@Override
	public void writeNull() {
		// Stale primitive fields are left as they are; kind NULL makes every read ignore them.
		this.kind = Kind.NULL;
		this.object = null;
	}

	private void setPrimitive(final Kind kind, final long value) {
		this.kind = kind;
		this.object = null;
		this.longValue = value;
	}

	@Override
	public String toString() {
		// Uses read(), which never throws, so printing works for every kind, null included.
		return "MultiTypeCell[" + this.kind + ": " + read() + "]";
	}
}
