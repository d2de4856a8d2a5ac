package com.selsaren.util;

import java.util.Objects;

/**
 * A union of ranges of longs, kept as disjoint ranges ordered by their lower bound.
 */
public interface IRangeUnion {

	/**
	 * Adds a range to the union, joining it with the ranges it overlaps or touches.
	 *
	 * @param range the range
	 */
	void merge(Range range);

	/**
	 * @return the disjoint ranges of the union, ordered by their lower bound
	 */
	Range[] getRanges();

	/**
	 * A range of longs, bounds included.
	 */
	final class Range {

		/** The lower bound, included */
		public final long from;

		/** The upper bound, included */
		public final long to;

		/**
		 * @param from the lower bound, included
		 * @param to the upper bound, included
		 */
		public Range(final long from, final long to) {
			// Bounds are stored as given, without checking their order.
			this.from = from;
			this.to = to;
		}

		@Override
		public int hashCode() {
			// Consistent with equals, which compares both bounds.
			return Objects.hash(from, to);
		}

		@Override
		public boolean equals(final Object obj) {
			return obj instanceof Range && ((Range) obj).from == from && ((Range) obj).to == to;
		}

		@Override
		public String toString() {
			// With negative bounds the dash is ambiguous: from -5 to -2 prints as -5--2.
			return from + "-" + to;
		}
	}

}
