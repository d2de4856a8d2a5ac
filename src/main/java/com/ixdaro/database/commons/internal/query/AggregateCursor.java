/*
 * Steps a point cursor and an aggregate cursor in lockstep, so that each row's coordinates and
 * aggregated values are read together. The same object serves as the cursor and as the per-row
 * reader, and any difference in row counts between the two cursors is raised as an error.
 */
package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.internal.query.IAggregateCursor;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates on {@link IAggregateCursor}.
 *
 */
final class AggregateCursor implements IAggregateCursor, IAggregateCursor.IAggregatedPointReader {

	/** the cursor over the point */
	private final ICursor pointReader;
	/** the cursor over the aggregates */
	private final ICursor aggregateReader;

	@Override
	public IRecordFormat getPointFormat() {
		return this.pointReader.getRecordFormat();
	}

	@Override
	public IRecordFormat getAggregateFormat() {
		return this.aggregateReader.getRecordFormat();
	}

	@Override
	public IRecordReader getPointReader() {
		return this.pointReader.getRecord();
	}

	@Override
	public IRecordReader getAggregateReader() {
		return this.aggregateReader.getRecord();
	}

	@Override
	public boolean next() {
		// Both cursors are advanced on every call, even when the first is exhausted, so that a
		// length mismatch shows up here.
		final boolean pointHasNext = this.pointReader.next();
		final boolean aggregateHasNext = this.aggregateReader.next();

		if (pointHasNext == aggregateHasNext) {
			return pointHasNext;
		} else {
			throw new IllegalStateException("Unaligned cursors"
					+ ", points has next : "
					+ pointHasNext
					+ ", aggregate has next: "
					+ aggregateHasNext);
		}
	}

	@Override
	public Iterator<IAggregatedPointReader> iterator() {
		return new Iterator<>() {
			@Override
			public boolean hasNext() {
				// Only the point cursor is asked; if the aggregate cursor disagrees, next()
				// throws.
				return AggregateCursor.this.pointReader.hasNext();
			}

			@Override
			public IAggregatedPointReader next() {
				if (AggregateCursor.this.next()) {
					// The same instance is returned for every row, so its readers show the new row
					// after each advance.
					return AggregateCursor.this;
				} else {
					throw new NoSuchElementException();
				}
			}
		};
	}

	@Override
	public void close() {
		this.pointReader.close();
		this.aggregateReader.close();
	}

	AggregateCursor(final ICursor pointReader, final ICursor aggregateReader) {
		this.pointReader = pointReader;
		this.aggregateReader = aggregateReader;
	}
}
