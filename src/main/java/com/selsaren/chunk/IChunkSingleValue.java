/*
 * Default row searches for a chunk in which every cell holds the same value, so no search reads
 * individual cells. Each search first tests the key, or any key of the set, with matches; on a
 * miss it returns without touching results, and on a hit it sets rows in results. Row indices come
 * either from the range 0 to chunkLimit, offset by chunkRowIndex, or from rowsToBeScanned, bounded
 * by the chunk's physical size. Versioned variants keep a row only if its entry in versions passes
 * a sign test, and deletion variants also skip rows set in deletions. A globalRowCount of zero
 * means no cap; otherwise each search stops once results holds that many rows, counting rows that
 * were already there.
 */
package com.selsaren.chunk;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.chunks.cells.impl.ReadableFixedArrayCursor;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;

import java.util.Set;

/**
 * Interface for {@link IChunk} where every cell contains the same value. That value can be accessed by {@link #getValue()}
 * or {@link #readObject(int)}...
 *
 * @param <K> the type of the single value
 *
 */
public interface IChunkSingleValue<K> extends IChunk<K> {

	/**
	 * @param object the object to match
	 * @return true if the given object matches the one stored in this chunk
	 */
	boolean matches(Object object);

	/**
	 * Returns the one value shared by every cell; matches decides whether a search key equals it.
	 */
	K getValue();

	@Override
	default void freeRow(int row) {
		// No data has been written to the row so there is nothing to free.
	}

	@Override
	default IArrayCursor createArrayCursor() {
		return new ReadableFixedArrayCursor(this, 0);
	}

	@Override
	default void findRowsEqualTo(Object key, long transaction, IChunkLong versions, int chunkRowIndex, int chunkLimit, IRowMapping mapping, int globalRowCount, IBitmap results) {
		// All cells hold the same value, so one failed match rules out every row and results is
		// left as it is.
		if (!matches(key)) {
			return;
		}
		int row = 0;
		// A row passes if its version is positive, or if it is negative and less than
		// ~transaction. For transaction 5 the mask is -6, so versions 3 and -7 pass, while 0, -3
		// and -6 do not.
		final long mask = ~transaction;

		// A cap of zero takes the uncapped loop, which visits every local row up to chunkLimit.
		if (globalRowCount == 0) {
			for (; row < chunkLimit; row++) {
				final long rowVersion = versions.readLong(row);
				if (rowVersion > 0 || mask > rowVersion) {
					// Results is indexed by global row, which is the chunk's starting global row
					// plus the local row.
					results.set(chunkRowIndex + row);
				}
			}
		} else {
			// Counting starts from the current cardinality, so rows set by earlier chunks share
			// the cap. With a cap of 10 and 8 rows already set, at most 2 rows are added here.
			int globalRowCountSoFar = results.cardinality();
			for (; row < chunkLimit; row++) {
				final long rowVersion = versions.readLong(row);
				if (rowVersion > 0 || mask > rowVersion) {
					results.set(chunkRowIndex + row);
					// The count is checked only after a row is set. If results already holds
					// globalRowCount rows on entry, one matching row is still added before the
					// return.
					if (++globalRowCountSoFar >= globalRowCount) {
						return;
					}
				}
			}
		}
	}

	@Override
	default void findRowsEqualTo(Object key, int chunkRowIndex, int chunkLimit, IRowMapping mapping, int globalRowCount, IBitmap results) {
		// Without versions, a matching key selects every row from 0 to chunkLimit.
		if (!matches(key)) {
			return;
		}
		int row = 0;

		if (globalRowCount == 0) {
			for (; row < chunkLimit; row++) {
				results.set(chunkRowIndex + row);
			}
		} else {
			int globalRowCountSoFar = results.cardinality();
			for (; row < chunkLimit; row++) {
				results.set(chunkRowIndex + row);
				if (++globalRowCountSoFar >= globalRowCount) {
					return;
				}
			}
		}
	}

	@Override
	default void findRowsEqualTo(Object key, IIntIterator rowsToBeScanned, int chunkRowIndex, IRowMapping mapping, int globalRowCount, IBitmap results) {
		if (!matches(key)) {
			return;
		}
		// Iterator values are global rows, and subtracting chunkRowIndex gives the local row,
		// which is compared with this chunk's physical size.
		final int physicalRowCount = this.getPhysicalSize(mapping);
		int nextRow;

		if (globalRowCount == 0) {
			while (rowsToBeScanned.hasNext()) {
				// The iterator is peeked before next is called, so the first row beyond this chunk
				// stays unconsumed for the next chunk's scan. With chunkRowIndex 100 and 50
				// physical rows, row 150 stops the loop. This only works if the iterator yields
				// rows in ascending order.
				nextRow = rowsToBeScanned.peek();
				if (nextRow - chunkRowIndex >= physicalRowCount) {
					// we've reached the max row size in this chunk.
					return;
				}
				nextRow = rowsToBeScanned.next();
				// The iterator value is already a global row, so it is set without adding
				// chunkRowIndex.
				results.set(nextRow);
			}
		} else {
			int globalRowCountSoFar = results.cardinality();
			while (rowsToBeScanned.hasNext()) {
				nextRow = rowsToBeScanned.peek();
				if (nextRow - chunkRowIndex >= physicalRowCount) {
					// we've reached the max row size in this chunk.
					return;
				}
				nextRow = rowsToBeScanned.next();
				results.set(nextRow);
				if (++globalRowCountSoFar >= globalRowCount) {
					return;
				}
			}
		}
	}

	@Override
	default void findRowsInSet(Set<Object> keys, long transaction, IChunkLong versions, int chunkRowIndex, int chunkLimit, IRowMapping mapping, int globalRowCount, IBitmap results) {
		// An empty key set never matches, so nothing is added. Otherwise the search proceeds
		// exactly as the single-key version does.
		final boolean valid = keys.stream().anyMatch(this::matches);
		if (!valid) {
			return;
		}
		int row = 0;

		final long mask = ~transaction;
		if (globalRowCount == 0) {
			for (; row < chunkLimit; row++) {
				final long rowVersion = versions.readLong(row);
				// This is the same sign test as the single-key versioned search. Any one key
				// matching is enough, because every row holds the same value.
				if (rowVersion > 0 || mask > rowVersion) {
					results.set(chunkRowIndex + row);
				}
			}
		} else {
			int globalRowCountSoFar = results.cardinality();
			for (; row < chunkLimit; row++) {
				final long rowVersion = versions.readLong(row);
				if (rowVersion > 0 || mask > rowVersion) {
					results.set(chunkRowIndex + row);
					if (++globalRowCountSoFar >= globalRowCount) {
						return;
					}
				}
			}
		}
	}

	@Override
	default void findRowsInSet(Set<Object> keys, int chunkRowIndex, int chunkLimit, IRowMapping mapping, int globalRowCount, IBitmap results) {
		final boolean valid = keys.stream().anyMatch(this::matches);
		if (!valid) {
			return;
		}
		int row = 0;

		if (globalRowCount == 0) {
			for (; row < chunkLimit; row++) {
				results.set(chunkRowIndex + row);
			}
		} else {
			int globalRowCountSoFar = results.cardinality();
			for (; row < chunkLimit; row++) {
				results.set(chunkRowIndex + row);
				if (++globalRowCountSoFar >= globalRowCount) {
					return;
				}
			}
		}
	}

	@Override
	default void findRowsInSet(Set<Object> keys, IIntIterator rowsToBeScanned, int chunkRowIndex, IRowMapping mapping, int globalRowCount, IBitmap results) {
		// If any key matches, every in-range row from the iterator is taken, and the scan stops at
		// the first row beyond this chunk's physical size.
		final boolean valid = keys.stream().anyMatch(this::matches);
		if (!valid) {
			return;
		}
		final int physicalRowCount = this.getPhysicalSize(mapping);
		int nextRow;
		if (globalRowCount == 0) {
			while (rowsToBeScanned.hasNext()) {
				nextRow = rowsToBeScanned.peek();
				if (nextRow - chunkRowIndex >= physicalRowCount) {
					// we've reached the max row size in this chunk.
					return;
				}
				nextRow = rowsToBeScanned.next();
				results.set(nextRow);
			}
		} else {
			int globalRowCountSoFar = results.cardinality();
			while (rowsToBeScanned.hasNext()) {
				nextRow = rowsToBeScanned.peek();
				if (nextRow - chunkRowIndex >= physicalRowCount) {
					// we've reached the max row size in this chunk.
					return;
				}
				nextRow = rowsToBeScanned.next();
				results.set(nextRow);
				if (++globalRowCountSoFar >= globalRowCount) {
					return;
				}
			}
		}
	}

	@Override
	default void findRowsInTransactionEqualTo(Object key, IChunkLong versions, int chunkRowIndex, int chunkLimit, IRowMapping mapping, int globalRowCount, IBitmap results) {
		if (!matches(key)) {
			return;
		}
		int row = 0;

		if (globalRowCount == 0) {
			for (; row < chunkLimit; row++) {
				final long rowVersion = versions.readLong(row);
				// Unlike the transaction-masked searches, this test accepts any non-negative
				// version, including 0, and rejects every negative one.
				if (rowVersion >= 0) {
					results.set(chunkRowIndex + row);
				}
			}
		} else {
			int globalRowCountSoFar = results.cardinality();
			for (; row < chunkLimit; row++) {
				final long rowVersion = versions.readLong(row);
				if (rowVersion >= 0) {
					results.set(chunkRowIndex + row);
					if (++globalRowCountSoFar >= globalRowCount) {
						return;
					}
				}
			}
		}
	}

	@Override
	default void findRowsInTransactionEqualTo(Object key, IChunkLong versions, IBitmap deletions, int chunkRowIndex, int chunkLimit, IRowMapping mapping, int globalRowCount, IBitmap results) {
		if (!matches(key)) {
			return;
		}
		int row = 0;

		if (globalRowCount == 0) {
			for (; row < chunkLimit; row++) {
				final int globalRowIndex = chunkRowIndex + row;
				final long rowVersion = versions.readLong(row);
				// Deletions is indexed by global row, like results, so both use chunkRowIndex +
				// row.
				if (rowVersion >= 0 && !deletions.get(globalRowIndex)) {
					results.set(globalRowIndex);
				}
			}
		} else {
			int globalRowCountSoFar = results.cardinality();
			for (; row < chunkLimit; row++) {
				final int globalRowIndex = chunkRowIndex + row;
				final long rowVersion = versions.readLong(row);
				// Rows that fail the version test or are marked deleted are skipped and do not
				// count toward the cap.
				if (rowVersion >= 0 && !deletions.get(globalRowIndex)) {
					results.set(globalRowIndex);
					if (++globalRowCountSoFar >= globalRowCount) {
						return;
					}
				}
			}
		}
	}

	@Override
	default void findRowsInTransactionEqualTo(Object key, IIntIterator rowsToBeScanned, IBitmap deletions, int chunkRowIndex, IRowMapping mapping, int globalRowCount, IBitmap results) {
		if (!matches(key)) {
			return;
		}
		final int physicalRowCount = this.getPhysicalSize(mapping);
		int nextRow;

		if (globalRowCount == 0) {
			while (rowsToBeScanned.hasNext()) {
				nextRow = rowsToBeScanned.peek();
				if (nextRow - chunkRowIndex >= physicalRowCount) {
					// we've reached the max row size in this chunk.
					return;
				}
				nextRow = rowsToBeScanned.next();
				// The deletion check uses the global row from the iterator, and the row has
				// already been consumed, so a deleted row is dropped rather than passed on to
				// another chunk.
				if (!deletions.get(nextRow)) {
					results.set(nextRow);
				}
			}
		} else {
			int globalRowCountSoFar = results.cardinality();
			while (rowsToBeScanned.hasNext()) {
				nextRow = rowsToBeScanned.peek();
				if (nextRow - chunkRowIndex >= physicalRowCount) {
					// we've reached the max row size in this chunk.
					return;
				}
				nextRow = rowsToBeScanned.next();
				if (!deletions.get(nextRow)) {
					results.set(nextRow);
					// Only rows that were actually added, not deleted ones, increase the running
					// count toward globalRowCount.
					if (++globalRowCountSoFar >= globalRowCount) {
						return;
					}
				}
			}
		}
	}

	@Override
	default void findRowsInTransactionInSet(Set<Object> keys, IChunkLong versions, int chunkRowIndex, int chunkLimit, IRowMapping mapping, int globalRowCount, IBitmap results) {
		// This is the set form of the non-negative version search, and it applies once any key in
		// keys matches the single value.
		final boolean valid = keys.stream().anyMatch(this::matches);
		if (!valid) {
			return;
		}
		int row = 0;

		if (globalRowCount == 0) {
			for (; row < chunkLimit; row++) {
				final long rowVersion = versions.readLong(row);
				if (rowVersion >= 0) {
					results.set(chunkRowIndex + row);
				}
			}
		} else {
			int globalRowCountSoFar = results.cardinality();
			for (; row < chunkLimit; row++) {
				final long rowVersion = versions.readLong(row);
				if (rowVersion >= 0) {
					results.set(chunkRowIndex + row);
					if (++globalRowCountSoFar >= globalRowCount) {
						return;
					}
				}
			}
		}
	}

	@Override
	default void findRowsInTransactionInSet(Set<Object> keys, IChunkLong versions, IBitmap deletions, int chunkRowIndex, int chunkLimit, IRowMapping mapping, int globalRowCount, IBitmap results) {
		final boolean valid = keys.stream().anyMatch(this::matches);
		if (!valid) {
			return;
		}
		int row = 0;

		if (globalRowCount == 0) {
			for (; row < chunkLimit; row++) {
				final int globalRowIndex = chunkRowIndex + row;
				final long rowVersion = versions.readLong(row);
				// A row is kept only if its version is non-negative and its global index is not
				// set in deletions.
				if (rowVersion >= 0 && !deletions.get(globalRowIndex)) {
					results.set(globalRowIndex);
				}
			}
		} else {
			int globalRowCountSoFar = results.cardinality();
			for (; row < chunkLimit; row++) {
				final int globalRowIndex = chunkRowIndex + row;
				final long rowVersion = versions.readLong(row);
				if (rowVersion >= 0 && !deletions.get(globalRowIndex)) {
					results.set(globalRowIndex);
					if (++globalRowCountSoFar >= globalRowCount) {
						return;
					}
				}
			}
		}
	}

	@Override
	default void findRowsInTransactionInSet(Set<Object> keys, IIntIterator rowsToBeScanned, IBitmap deletions, int chunkRowIndex, IRowMapping mapping, int globalRowCount, IBitmap results) {
		final boolean valid = keys.stream().anyMatch(this::matches);
		if (!valid) {
			return;
		}
		// The bound check uses the physical size for this mapping, and rows are read from the
		// iterator only while they fall inside this chunk.
		final int physicalRowCount = this.getPhysicalSize(mapping);
		int nextRow;
		if (globalRowCount == 0) {
			while (rowsToBeScanned.hasNext()) {
				nextRow = rowsToBeScanned.peek();
				if (nextRow - chunkRowIndex >= physicalRowCount) {
					// we've reached the max row size in this chunk.
					return;
				}
				nextRow = rowsToBeScanned.next();
				if (!deletions.get(nextRow)) {
					results.set(nextRow);
				}
			}
		} else {
			int globalRowCountSoFar = results.cardinality();
			while (rowsToBeScanned.hasNext()) {
				nextRow = rowsToBeScanned.peek();
				if (nextRow - chunkRowIndex >= physicalRowCount) {
					// we've reached the max row size in this chunk.
					return;
				}
				nextRow = rowsToBeScanned.next();
				if (!deletions.get(nextRow)) {
					// Deleted rows from the iterator are skipped, and only rows that are set in
					// results move the count toward the cap.
					results.set(nextRow);
					if (++globalRowCountSoFar >= globalRowCount) {
						return;
					}
				}
			}
		}
	}

}
