/*
 * Takes the place of a destroyed chunk through a single shared instance that reports itself dead,
 * with zero capacity and zero memory use. Each value read or write, cell copy, transfer, search
 * and compression throws a DiscardedDataException from one private helper. Reset and destroy do
 * nothing, so a tombstone can be cleaned up any number of times.
 */
package com.selsaren.chunk.impl;

import com.ixdaro.memory.DiscardedDataException;
import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IChunkFactory;

import java.util.Set;

/**
 * The chunk put in place of a destroyed chunk: it is dead, holds nothing, and every access to its
 * values throws a {@link DiscardedDataException}.
 *
 * @param <K> the type of the values the destroyed chunk held
 */
public final class TombStoneChunk<K> extends AChunk<K> {

	private static final long serialVersionUID = 1L;

	/** The tombstone of the chunks of objects. */
	public static final TombStoneChunk<Object> OBJECT_INSTANCE = new TombStoneChunk<>();

	/**
	 * Private so that OBJECT_INSTANCE is the only tombstone, and callers share it rather than
	 * allocating new ones.
	 */
	private TombStoneChunk() {
	}

	@Override
	public boolean isDead() {
		// Lets callers find out that a chunk was destroyed before touching its values, since any
		// such access throws.
		return true;
	}

	@Override
	public int capacity() {
		// With zero capacity there is no valid position, which fits every positional method
		// throwing.
		return 0;
	}

	@Override
	public int getBindingType() {
		return 128;
	}

	@Override
	public boolean isPrimitive() {
		return false;
	}

	@Override
	public boolean isNull(final int position) {
		// This accessor and those below fail loudly rather than returning a default, so a read of
		// destroyed data cannot pass for an empty value.
		throw discarded();
	}

	@Override
	public K read(final int position) {
		throw discarded();
	}

	@Override
	public void write(final int position, final Object value) {
		throw discarded();
	}

	@Override
	public void copyInto(final int position, final IWritableCell cell) {
		throw discarded();
	}

	@Override
	public void writeFromCell(final int position, final IReadableCell cell) {
		throw discarded();
	}

	@Override
	public void transfer(final IWritableTable dataStore, final int fieldIndex, final int[] out, final int size) {
		throw discarded();
	}

	/**
	 * A tombstone holds nothing to reset.
	 */
	@Override
	public void reset() {
	}

	/**
	 * A tombstone holds nothing to free.
	 */
	@Override
	public Runnable destroy() {
		// Returns ActiveCollector.EMPTY_CLEANER, so callers can run the result of destroy
		// unconditionally; a tombstone has no memory to release.
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	public IChunk<K> compress(final IRowMapping mapping, final int[] out, final int newMaxSize, final IChunkFactory<K> underlyingChunkCreator) {
		// A destroyed chunk cannot be compacted into a new one, so compression fails like any
		// other access.
		throw discarded();
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// Zero off-heap and on-heap use means a tombstone adds nothing to memory accounting.
		return 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return 0L;
	}

	private DiscardedDataException discarded() {
		// A new exception on each call records the stack of the failing access, not of some
		// earlier one.
		return new DiscardedDataException("This chunk has been destroyed");
	}

	/**
	 * Every search overload, with or without epoch, version, filter or deletions, throws rather
	 * than leaving the result bitmap unchanged, so a query over a destroyed chunk fails instead of
	 * silently matching no rows.
	 */
	@Override
	public void findRowsEqualTo(final Object value, final long epoch, final IChunkLong version, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		throw discarded();
	}

	@Override
	public void findRowsEqualTo(final Object value, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		throw discarded();
	}

	@Override
	public void findRowsEqualTo(final Object value, final IIntIterator filter, final int offset, final IRowMapping mapping, final int limit, final IBitmap result) {
		throw discarded();
	}

	@Override
	public void findRowsInSet(final Set<Object> values, final long epoch, final IChunkLong version, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		throw discarded();
	}

	@Override
	public void findRowsInSet(final Set<Object> values, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		throw discarded();
	}

	@Override
	public void findRowsInSet(final Set<Object> values, final IIntIterator filter, final int offset, final IRowMapping mapping, final int limit, final IBitmap result) {
		throw discarded();
	}

	/**
	 * The transaction searches follow the same rule: even with a version chunk or a deletions
	 * bitmap supplied, nothing is read from a tombstone.
	 */
	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong version, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		throw discarded();
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong version, final IBitmap deletions, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		throw discarded();
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IIntIterator filter, final IBitmap deletions, final int offset, final IRowMapping mapping, final int limit, final IBitmap result) {
		throw discarded();
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong version, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		throw discarded();
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong version, final IBitmap deletions, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		throw discarded();
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IIntIterator filter, final IBitmap deletions, final int offset, final IRowMapping mapping, final int limit, final IBitmap result) {
		throw discarded();
	}

}
