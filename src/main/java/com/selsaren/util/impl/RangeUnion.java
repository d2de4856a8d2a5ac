package com.selsaren.util.impl;

import com.selsaren.util.IRangeUnion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Thread-safe {@link IRangeUnion}: the ranges are an immutable array replaced on each merge.
 */
public class RangeUnion implements IRangeUnion {

	/** The disjoint ranges, ordered by their lower bound */
	protected volatile Range[] ranges = new Range[0];

	@Override
	public synchronized void merge(final Range range) {
		long from = range.from;
		long to = range.to;
		// Built aside and swapped in at the end, so readers of ranges see either the old array or
		// the whole new one.
		final List<Range> result = new ArrayList<>(ranges.length + 1);
		int i = 0;
		// The ranges ending before the new one, without touching it
		while (i < ranges.length && ranges[i].to < from - 1) {
			result.add(ranges[i++]);
		}
		// The ranges overlapping or touching the new one are joined with it
		while (i < ranges.length && ranges[i].from <= to + 1) {
			from = Math.min(from, ranges[i].from);
			to = Math.max(to, ranges[i].to);
			i++;
		}
		// Bounds are inclusive and touching ranges join: merging [5,7] into [1,4] and [8,9] leaves
		// the single range [1,9].
		result.add(new Range(from, to));
		while (i < ranges.length) {
			result.add(ranges[i++]);
		}
		ranges = result.toArray(new Range[0]);
	}

	@Override
	public Range[] getRanges() {
		return ranges;
	}

	@Override
	public String toString() {
		return Arrays.toString(ranges);
	}

}
