package com.ixdaro.database.internal.query;

import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;

/**
 * Cursor over the points of an aggregate query result and their aggregates.
 */
public interface IAggregateCursor extends Iterable<IAggregateCursor.IAggregatedPointReader>, AutoCloseable {

	/**
	 * @return the plain format of the coordinates of the points
	 */
	IRecordFormat getPointFormat();

	/**
	 * @return the format of the aggregates
	 */
	IRecordFormat getAggregateFormat();

	/**
	 * Moves to the next point.
	 *
	 * @return false when there is no more point
	 */
	boolean next();

	/**
	 * This is narrowed to throw no checked exception, so try-with-resources on a cursor needs no
	 * catch.
	 */
	@Override
	void close();

	/**
	 * Reader of the current point and its aggregates.
	 */
	interface IAggregatedPointReader {

		/**
		 * @return the reader of the coordinates of the current point
		 */
		IRecordReader getPointReader();

		/**
		 * @return the reader of the aggregates of the current point
		 */
		IRecordReader getAggregateReader();
	}
}
