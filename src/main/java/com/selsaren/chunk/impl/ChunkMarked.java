/*
 * Pairs a value chunk with a boolean chunk of per-row marks and shows both through one chunk
 * interface. Object and cell reads and writes, nulls, type, capacity and every search go to the
 * values, while readBoolean and writeBoolean go to the marks. Reset and release act on both
 * chunks, values first, but transfer and compression use only the values, so the marks do not
 * carry over into their results. The two chunks must stay row-aligned, since capacity is taken
 * from the values alone.
 */
package com.selsaren.chunk.impl;

import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkBoolean;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.ChunkStatistic;
import com.selsaren.store.IChunkFactory;

import java.util.Set;

/**
 * A chunk of values with a mark on each row, read and written as the boolean of the row: the
 * aggregations mark the rows whose value they own and may change in place, the other values being
 * shared and cloned before a change.
 *
 * @param <K> the type of the values
 */
public class ChunkMarked<K> extends AChunk<K> {

	private static final long serialVersionUID = 1L;

	/** The values. */
	protected final IChunk<K> chunk;

	/** The marks of the rows. */
	protected final IChunkBoolean marks;

	/**
	 * Creates a chunk of values with their marks.
	 *
	 * @param chunk the values
	 * @param marks the marks, as many as values
	 */
	public ChunkMarked(final IChunk<K> chunk, final IChunkBoolean marks) {
		// Nothing checks that the marks cover every row of the values; capacity() reports only the
		// row count of the values.
		this.chunk = chunk;
		this.marks = marks;
	}

	@Override
	public int capacity() {
		return this.chunk.capacity();
	}

	@Override
	public int getBindingType() {
		return this.chunk.getBindingType();
	}

	@Override
	public boolean isPrimitive() {
		return this.chunk.isPrimitive();
	}

	@Override
	public boolean isDead() {
		return this.chunk.isDead();
	}

	@Override
	public boolean isNull(final int position) {
		// Null rows are those of the values; a row's mark has no bearing on them.
		return this.chunk.isNull(position);
	}

	@Override
	public K read(final int position) {
		return this.chunk.read(position);
	}

	/**
	 * Reads the mark of the row.
	 */
	@Override
	public boolean readBoolean(final int position) {
		// Because booleans are routed to the marks, a boolean stored in the values chunk cannot be
		// read through readBoolean here; read returns it boxed instead.
		return this.marks.readBoolean(position);
	}

	@Override
	public void write(final int position, final Object value) {
		this.chunk.write(position, value);
	}

	/**
	 * Writes the mark of the row.
	 */
	@Override
	public void writeBoolean(final int position, final boolean value) {
		// Changing a mark never touches the value at that row, and writing a value through write
		// never touches its mark.
		this.marks.writeBoolean(position, value);
	}

	@Override
	public void copyInto(final int position, final IWritableCell cell) {
		this.chunk.copyInto(position, cell);
	}

	@Override
	public void writeFromCell(final int position, final IReadableCell cell) {
		this.chunk.writeFromCell(position, cell);
	}

	/**
	 * The values are transferred without their marks: the values moved are shared.
	 */
	@Override
	public void transfer(final IWritableTable dataStore, final int fieldIndex, final int[] out, final int size) {
		// The marks of the moved rows are neither copied nor cleared here.
		this.chunk.transfer(dataStore, fieldIndex, out, size);
	}

	@Override
	public void reset() {
		// Both are reset, so marks left from earlier rows do not apply to values written after the
		// reset.
		this.chunk.reset();
		this.marks.reset();
	}

	@Override
	public Runnable destroy() {
		// The single cleaner runs the cleaners of both chunks, since this chunk owns the values
		// and the marks alike.
		return ActiveCollector.merge(this.chunk.destroy(), this.marks.destroy());
	}

	/**
	 * The compressed values are read only, so they lose their marks.
	 */
	@Override
	public IChunk<K> compress(final IRowMapping mapping, final int[] out, final int newMaxSize, final IChunkFactory<K> underlyingChunkCreator) {
		// Only the values go through compression; the result is whatever the values chunk builds,
		// with no marks chunk attached.
		return this.chunk.compress(mapping, out, newMaxSize, underlyingChunkCreator);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The wrapper itself counts 24 bytes on-heap and none off-heap. The two chunks appear as
		// children with their own footprints, and both this class and the class of the values are
		// named as creators.
		return new ChunkStatistic.Builder()
				.withName("Chunk")
				.withMemoryFootPrint(0, 24L)
				.withChild(this.chunk.getMemoryStatistic())
				.withChild(this.marks.getMemoryStatistic())
				.withAttribute("chunkId", this.chunkId)
				.withAttribute("length", capacity())
				.withCreatorClasses(getClass(), this.chunk.getClass())
				.build();
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// Each footprint is the sum of the two chunks' retained figures; getMemoryStatistic above
		// builds its own statistic without calling these.
		return this.chunk.getMemoryStatistic().getRetainedOffHeap() + this.marks.getMemoryStatistic().getRetainedOffHeap();
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return this.chunk.getMemoryStatistic().getRetainedOnHeap() + this.marks.getMemoryStatistic().getRetainedOnHeap();
	}

	@Override
	public void findRowsEqualTo(final Object value, final long epoch, final IChunkLong version, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		// Every search overload looks only at the values, so the marks never filter the rows
		// found.
		this.chunk.findRowsEqualTo(value, epoch, version, offset, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsEqualTo(final Object value, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		this.chunk.findRowsEqualTo(value, offset, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsEqualTo(final Object value, final IIntIterator filter, final int offset, final IRowMapping mapping, final int limit, final IBitmap result) {
		this.chunk.findRowsEqualTo(value, filter, offset, mapping, limit, result);
	}

	@Override
	public void findRowsInSet(final Set<Object> values, final long epoch, final IChunkLong version, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		this.chunk.findRowsInSet(values, epoch, version, offset, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInSet(final Set<Object> values, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		this.chunk.findRowsInSet(values, offset, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInSet(final Set<Object> values, final IIntIterator filter, final int offset, final IRowMapping mapping, final int limit, final IBitmap result) {
		this.chunk.findRowsInSet(values, filter, offset, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong version, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		this.chunk.findRowsInTransactionEqualTo(value, version, offset, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong version, final IBitmap deletions, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		this.chunk.findRowsInTransactionEqualTo(value, version, deletions, offset, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IIntIterator filter, final IBitmap deletions, final int offset, final IRowMapping mapping, final int limit, final IBitmap result) {
		this.chunk.findRowsInTransactionEqualTo(value, filter, deletions, offset, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong version, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		this.chunk.findRowsInTransactionInSet(values, version, offset, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong version, final IBitmap deletions, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		this.chunk.findRowsInTransactionInSet(values, version, deletions, offset, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IIntIterator filter, final IBitmap deletions, final int offset, final IRowMapping mapping, final int limit, final IBitmap result) {
		this.chunk.findRowsInTransactionInSet(values, filter, deletions, offset, mapping, limit, result);
	}

}
