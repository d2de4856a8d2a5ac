/*
 * Lets a caller address a writable record block through indices shifted by a movable offset, so
 * the same wrapper can be pointed at different regions of one underlying block by calling
 * setOffset between uses. Every per-record read, write and write bracket adds the current offset
 * on the way down. Capacity is shifted in both directions so the two views agree. Format,
 * iteration and clear are passed through unshifted and act on the whole underlying block, and size
 * is refused outright.
 */
package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

import java.util.Iterator;

/**
 * This block is a decorator around an inner record block and proxies all calls to the underlying record
 * except that it adds the given offset to record indices before performing any operation.
 *
 */
public class OffsetRecordBlock<RecordT extends IRecordReader> extends ARecordBlock<RecordT> implements IWritableRecordBlock<RecordT> {

	protected final IWritableRecordBlock<RecordT> underlying;

	/**
	 * Starts at 0 and is read on every call, so changing it redirects all later accesses; with
	 * offset 100, write(3, f, v) lands on underlying record 103.
	 */
	protected int offset;

	public OffsetRecordBlock(IWritableRecordBlock<RecordT> underlying) {
		this.underlying = underlying;
	}

	public void setOffset(final int offset) {
		this.offset = offset;
	}

	@Override
	public int size() {
		// Any call to size throws, so callers of this wrapper have to rely on getCapacity for a
		// bound.
		throw new UnsupportedOperationException("Size is not very well defined in this case ...");
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.underlying.getRecordFormat();
	}

	@Override
	public Iterator<RecordT> iterator() {
		// Not shifted: iteration covers every record of the underlying block, including those
		// before the offset.
		return this.underlying.iterator();
	}

	@Override
	public void ensureCapacity(int capacity) {
		// With offset 100, ensureCapacity(10) asks the underlying block for 110, so caller indices
		// 0 to 9 map to 100 to 109 and fit.
		this.underlying.ensureCapacity(capacity + this.offset);
	}

	/**
	 * Subtracts the offset, mirroring ensureCapacity, so only caller indices that land inside the
	 * underlying block are counted.
	 */
	@Override
	public int getCapacity() {
		return this.underlying.getCapacity() - this.offset;
	}

	@Override
	public void clear() {
		// Clears the entire underlying block, not only the records at or after the offset.
		this.underlying.clear();
	}

	@Override
	public void copy(IRecordReader sourceRecord, int[] sourceFields, int recordIndex, int[] toFields) {
		// Only the target record index is shifted; both field index arrays pass through unchanged.
		this.underlying.copy(sourceRecord, sourceFields, recordIndex + this.offset, toFields);
	}

	@Override
	public void writeStarted(int recordIndex) {
		// Start and completion are shifted the same way as the writes, so both notifications name
		// the same underlying record as the writes between them.
		this.underlying.writeStarted(recordIndex + this.offset);
	}

	@Override
	public void writeComplete(int recordIndex) {
		this.underlying.writeComplete(recordIndex + this.offset);
	}

	@Override
	public void write(int recordIndex, int fieldIndex, Object value) {
		this.underlying.write(recordIndex + this.offset, fieldIndex, value);
	}

	@Override
	public void writeInt(int recordIndex, int fieldIndex, int value) {
		this.underlying.writeInt(recordIndex + this.offset, fieldIndex, value);
	}

	@Override
	public void writeDouble(int recordIndex, int fieldIndex, double value) {
		this.underlying.writeDouble(recordIndex + this.offset, fieldIndex, value);
	}

	@Override
	public void writeBoolean(int recordIndex, int fieldIndex, boolean value) {
		this.underlying.writeBoolean(recordIndex + this.offset, fieldIndex, value);
	}

	@Override
	public void writeLong(int recordIndex, int fieldIndex, long value) {
		this.underlying.writeLong(recordIndex + this.offset, fieldIndex, value);
	}

	@Override
	public void writeFloat(int recordIndex, int fieldIndex, float value) {
		this.underlying.writeFloat(recordIndex + this.offset, fieldIndex, value);
	}

	@Override
	public boolean isNull(int recordIndex, int fieldIndex) {
		// Reads use the current offset, so a value written at index i is found again at i only
		// while the offset is unchanged.
		return this.underlying.isNull(recordIndex + this.offset, fieldIndex);
	}

	@Override
	public Object read(int recordIndex, int fieldIndex) {
		return this.underlying.read(recordIndex + this.offset, fieldIndex);
	}

	@Override
	public boolean readBoolean(int recordIndex, int fieldIndex) {
		return this.underlying.readBoolean(recordIndex + this.offset, fieldIndex);
	}

	@Override
	public int readInt(int recordIndex, int fieldIndex) {
		return this.underlying.readInt(recordIndex + this.offset, fieldIndex);
	}

	@Override
	public long readLong(int recordIndex, int fieldIndex) {
		return this.underlying.readLong(recordIndex + this.offset, fieldIndex);
	}

	@Override
	public double readDouble(int recordIndex, int fieldIndex) {
		return this.underlying.readDouble(recordIndex + this.offset, fieldIndex);
	}

	@Override
	public float readFloat(int recordIndex, int fieldIndex) {
		return this.underlying.readFloat(recordIndex + this.offset, fieldIndex);
	}

}
