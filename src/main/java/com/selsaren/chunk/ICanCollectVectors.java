package com.selsaren.chunk;

import com.selsaren.vector.IReleasableVector;

import java.util.function.IntPredicate;

/**
 * Interface for chunks that may collect the vectors they hold.
 */
public interface ICanCollectVectors<K> extends IChunk<K> {

	/**
	 * @return true if this chunk can collect vectors, false otherwise
	 */
	boolean canCollectVectors();

	/**
	 * Collect vectors that represent rows not matched by the given filter
	 *
	 * @param isFiltered
	 * @param rowMapping
	 * @param maxRowId
	 */
	default void collectVectors(final IntPredicate isFiltered, final IRowMapping rowMapping, final int maxRowId) {
		// Callers should check canCollectVectors first, since this default fails fast rather than
		// skipping collection.
		if (!this.canCollectVectors()) {
			throw new UnsupportedOperationException("This chunk cannot collect vectors: " + this.getClass().getName());
		}

		if (rowMapping == null) {
			for (int row = 0; row < maxRowId; ++row) {
				if (!isFiltered.test(row)) {
					final IReleasableVector v = (IReleasableVector) this.read(row);

					// Empty rows read as null and are skipped, so sparse chunks need no special
					// handling.
					if (v != null) {
						v.collect();
					}
				}
			}
		} else {
			// With a mapping, row is a table row and is translated to the chunk's local row before
			// reading; the filter still tests the unmapped row.
			for (int row = 0; row < maxRowId; ++row) {
				if (!isFiltered.test(row)) {
					final IReleasableVector v = (IReleasableVector) this.read(rowMapping.get(row));

					if (v != null) {
						v.collect();
					}
				}
			}
		}
	}

}
