package com.ixdaro.tech.chunks.internal.table;

import com.ixdaro.table.ITableCursor;
import com.selsaren.chunk.ITable;
import com.selsaren.dic.IPointList;

/**
 * {@link ITableCursor Table cursors} over the tables of the engine.
 */
public abstract class TableCursor implements ITableCursor {

	/** The current row. */
	protected int row;

	@Override
	public void moveToRow(final int row) {
		// The row is not checked here; a bad row only fails on a read. Each cursor holds a single
		// current row, starting at 0, so threads reading different rows each need their own
		// cursor.
		this.row = row;
	}

	/**
	 * Creates a cursor over the rows of a table.
	 *
	 * @param table the table
	 * @return the cursor
	 */
	public static ITableCursor create(final ITable table) {
		return new TableCursor() {

			@Override
			public boolean isNull(final int position) {
				return table.isNull(this.row, position);
			}

			@Override
			public Object read(final int position) {
				return table.read(this.row, position);
			}

			@Override
			public boolean readBoolean(final int position) {
				return table.readBoolean(this.row, position);
			}

			@Override
			public int readInt(final int position) {
				return table.readInt(this.row, position);
			}

			@Override
			public long readLong(final int position) {
				return table.readLong(this.row, position);
			}

			@Override
			public float readFloat(final int position) {
				return table.readFloat(this.row, position);
			}

			@Override
			public double readDouble(final int position) {
				return table.readDouble(this.row, position);
			}
		};
	}

	/**
	 * Creates a cursor over the points of a point list: row {@code i} is the point at position
	 * {@code i}, and its columns are the coordinates of the point.
	 *
	 * @param points the point list
	 * @return the cursor
	 */
	public static ITableCursor create(final IPointList points) {
		return new TableCursor() {

			@Override
			public boolean isNull(final int position) {
				// Coordinates are never null, so this is always false.
				return false;
			}

			@Override
			public Object read(final int position) {
				// The int coordinate is boxed as an Integer.
				return points.readCoordinate(this.row, position);
			}

			@Override
			public boolean readBoolean(final int position) {
				// Coordinates are ints, so there is no boolean reading of them.
				throw new UnsupportedOperationException("The coordinates of a point are integers");
			}

			@Override
			public int readInt(final int position) {
				return points.readCoordinate(this.row, position);
			}

			@Override
			public long readLong(final int position) {
				return points.readCoordinate(this.row, position);
			}

			@Override
			public float readFloat(final int position) {
				// Widening int to float can round above 2^24. For example, 16777217 reads as
				// 16777216.0f.
				return points.readCoordinate(this.row, position);
			}

			@Override
			public double readDouble(final int position) {
				// Every int fits exactly in a double, so no rounding happens here.
				return points.readCoordinate(this.row, position);
			}
		};
	}
}
