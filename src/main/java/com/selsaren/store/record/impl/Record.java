/*
 * Stores one record in three arrays sized from its RecordFormat when it is built: a byte array for
 * primitive fields, a bit set of null flags with one bit per primitive field, and an Object array
 * for object fields. Every typed read, write and hash is delegated back to the format, which knows
 * where each field sits in those arrays. The arrays are exposed directly with offsets of 0,
 * because each one holds only this record's data starting at index 0. The add methods are built as
 * a read followed by a write through the same format calls.
 */
package com.selsaren.store.record.impl;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.chunks.cells.impl.ObjectArrayCursor;
import com.selsaren.chunk.ITable;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IWritableByteRecord;

import java.io.Serializable;

public class Record extends ARecordReader implements IWritableByteRecord, Serializable {

	private static final long serialVersionUID = 3133116378097426763L;

	protected final RecordFormat format;
	protected final byte[] primitiveData;
	protected final byte[] nulls;
	/**
	 * Together these convert a count of flag bits to whole bytes, rounding up; see nullFlagsSize.
	 */
	protected static final int FLAGS_SHIFT = 3;
	protected static final int FLAGS_MASK = 7;
	protected final Object[] objectData;

	/**
	 * Package-private, so records are created only from this package.
	 */
	Record(RecordFormat format) {
		this.format = format;
		// Null flags are allocated only alongside primitive data, so both arrays are null when the
		// format has no primitive bytes.
		if (format.primitiveDataSize != 0) {
			this.primitiveData = new byte[format.primitiveDataSize];
			this.nulls = new byte[Record.nullFlagsSize(format.primitiveFieldCount)];
		} else {
			this.primitiveData = null;
			this.nulls = null;
		}
		// With no object fields, objectData stays null and getObjectData returns null.
		if (format.objectFieldCount != 0) {
			this.objectData = new Object[format.objectFieldCount];
		} else {
			this.objectData = null;
		}
	}

	@Override
	public void transfer(IRecordAcceptor acceptor) {
		this.format.transfer(this, acceptor);
	}

	@Override
	public void transfer(Object[] tuple) {
		this.format.transfer(this, tuple);
	}

	public void transferFromTable(ITable sourceTable, final int sourceRowIndex, int[] columnIds) {
		this.format.fillRecordWithTableRow(this, sourceTable, sourceRowIndex, columnIds);
	}

	@Override
	public IRecordFormat getFormat() {
		return this.format;
	}

	@Override
	public Object read(int fieldIndex) {
		return format.readObject(this, fieldIndex);
	}

	@Override
	public boolean readBoolean(int fieldIndex) {
		return format.readBoolean(this, fieldIndex);
	}

	@Override
	public int readInt(int fieldIndex) {
		return format.readInt(this, fieldIndex);
	}

	@Override
	public long readLong(int fieldIndex) {
		return format.readLong(this, fieldIndex);
	}

	@Override
	public float readFloat(int fieldIndex) {
		return format.readFloat(this, fieldIndex);
	}

	@Override
	public double readDouble(int fieldIndex) {
		return format.readDouble(this, fieldIndex);
	}

	@Override
	public boolean isNull(int fieldIndex) {
		return format.isNull(this, fieldIndex);
	}

	@Override
	public void write(int fieldIndex, Object value) {
		format.writeObject(this, fieldIndex, value);
	}

	@Override
	public void writeInt(int fieldIndex, int value) {
		format.writeInt(this, fieldIndex, value);
	}

	@Override
	public void writeDouble(int fieldIndex, double value) {
		format.writeDouble(this, fieldIndex, value);
	}

	@Override
	public void writeBoolean(int fieldIndex, boolean value) {
		format.writeBoolean(this, fieldIndex, value);
	}

	@Override
	public void writeFloat(int fieldIndex, float value) {
		format.writeFloat(this, fieldIndex, value);
	}

	@Override
	public void writeLong(int fieldIndex, long value) {
		format.writeLong(this, fieldIndex, value);
	}

	@Override
	public int readHashCode(int fieldIndex) {
		return format.readHashCode(this, fieldIndex);
	}

	@Override
	public void addLong(int position, long addedValue) {
		// This is a plain read then write, so it is not atomic, and sums wrap on overflow per Java
		// arithmetic; for ints, Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
		final long before = readLong(position);
		writeLong(position, before + addedValue);
	}

	@Override
	public void addInt(int position, int addedValue) {
		final int before = readInt(position);
		writeInt(position, before + addedValue);
	}

	@Override
	public void addDouble(int position, double addedValue) {
		final double before = readDouble(position);
		writeDouble(position, before + addedValue);
	}

	@Override
	public void addFloat(int position, float addedValue) {
		final float before = readFloat(position);
		writeFloat(position, before + addedValue);
	}

	public static int nullFlagsSize(int primitiveFieldsCount) {
		// Adding 7 before dividing by 8 rounds up: 10 fields give 17 >>> 3 = 2 bytes, 8 fields
		// give 15 >>> 3 = 1, and 0 fields give 0.
		return (primitiveFieldsCount + FLAGS_MASK) >>> FLAGS_SHIFT;
	}

	@Override
	public byte[] getPrimitiveData() {
		return this.primitiveData;
	}

	@Override
	public int getPrimitiveDataOffset() {
		return 0;
	}

	@Override
	public byte[] getNullFlags() {
		return this.nulls;
	}

	@Override
	public int getNullFlagsOffset() {
		return 0;
	}

	@Override
	public Object[] getObjectData() {
		return this.objectData;
	}

	@Override
	public int getObjectDataOffset() {
		return 0;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Only the heap footprint of the three arrays is summed, with a null array counting as 0;
		// the objects referenced from objectData are not counted, and the first footprint argument
		// is passed as 0.
		return new DefaultMemoryStatistic.Builder()
				.withMemoryFootPrint(
						0L,
						// The primitive data
						(this.primitiveData == null ? 0L : AMemoryStatistic.arrayHeapFootPrint(byte.class, this.primitiveData.length))
								// The null flags
								+ (this.nulls == null ? 0L : AMemoryStatistic.arrayHeapFootPrint(byte.class, this.nulls.length))
								// The object data
								+ (this.objectData == null ? 0L : AMemoryStatistic.arrayHeapFootPrint(Object.class, this.objectData.length))
				)
				.withCreatorClasses(getClass())
				.build();
	}

	@Override
	public IArrayCursor createArrayCursor() {
		// The cursor is built over this record itself.
		return new ObjectArrayCursor(this);
	}
}
