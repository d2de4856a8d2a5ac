package com.selsaren.util.impl;

import com.selsaren.util.IRangeUnion;

public class RangeUtil {

	private RangeUtil() {
	}

	/**
	 * Returns true iff the provided element falls within the provided ranges.
	 */
	public static boolean contains(IRangeUnion.Range[] ranges, long element) {
		// The floor range is the only candidate, since ranges are sorted by from and do not
		// overlap; e.g. with [1-5, 7-9], element 6 floors to 1-5 and fails on to.
		int index = floorIndexFrom(ranges, element);
		if (index < 0) {
			return false;
		}
		final IRangeUnion.Range r = ranges[index];
		return element <= r.to;
	}

	/**
	 * Return the index of the largest range having from that is lower or equal to element, or -1 if all ranges have from greater than element.
	 */
	public static int floorIndexFrom(IRangeUnion.Range[] ranges, long element) {
		int low = 0;
		int high = ranges.length - 1;
		while (low <= high) {
			// Unsigned shift keeps the midpoint correct even if low + high overflows int.
			int mid = (low + high) >>> 1;
			final IRangeUnion.Range midVal = ranges[mid];
			// The difference can overflow when from and element are far apart in sign, giving the
			// wrong branch.
			long cmp = midVal.from - element;
			if (cmp < 0) {
				low = mid + 1;
			} else if (cmp <= 0) {
				return mid;
			} else {
				high = mid - 1;
			}
		}
		// -1 when every range starts after element
		return low - 1;
	}

	/**
	 * Return the index of the largest range having to that is lower or equal to element, or -1 if all ranges have to greater than element.
	 */
	public static int floorIndexTo(IRangeUnion.Range[] ranges, long element) {
		int low = 0;
		int high = ranges.length - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			final IRangeUnion.Range midVal = ranges[mid];
			long cmp = midVal.to - element;
			if (cmp < 0) {
				low = mid + 1;
			} else if (cmp <= 0) {
				return mid;
			} else {
				high = mid - 1;
			}
		}
		// -1 when every range ends after element
		return low - 1;
	}

	/**
	 * Return true iff the provided ranges intersect the provided bound. Ranges should respect from <= to, and be ordered by from, and non-overlapping.
	 */
	public static boolean intersect(IRangeUnion.Range[] ranges, long from, long to) {
		assert from <= to : from + " is not <= to " + to;
		final int minIndex = RangeUtil.floorIndexFrom(ranges, from);
		if (minIndex < 0) {
			// No range starts at or before from, so only the first range can reach into [from,
			// to].
			return ranges.length > 0 && ranges[0].from <= to;
		}
		final IRangeUnion.Range r = ranges[minIndex];
		if (from <= r.to) {
			return true;
		}
		// The floor range ends before from, so only the next range can start inside [from, to].
		if (minIndex + 1 < ranges.length) {
			return ranges[minIndex + 1].from <= to;
		}
		return false;
	}

	/**
	 * Removes any {@link IRangeUnion.Range} of the removal {@link IRangeUnion} from the range {@link IRangeUnion}. Returns null if the entire range is empty
	 * after the removal.
	 */
	public static IRangeUnion.Range[] discard(IRangeUnion.Range[] range, IRangeUnion removal) {
		for (final IRangeUnion.Range r : removal.getRanges()) {
			range = RangeUtil.discard(range, r);
			if (null == range) {
				// There is nothing left.
				return null;
			}
		}
		return range;
	}

	/**
	 * Removes any {@link IRangeUnion.Range} intersects the removal range, possibly removing or shrinking the original ranges.
	 * 
	 * Returns the range as is if no intersection at all. Returns null if the entire range is empty after the removal.
	 */
	public static IRangeUnion.Range[] discard(IRangeUnion.Range[] ranges, IRangeUnion.Range removal) {
		// The last range ending at or before removal.to bounds the removable block; ranges
		// straddling removal.to are kept whole.
		final int toIndex = RangeUtil.floorIndexTo(ranges, removal.to);
		if (toIndex < 0) {
			// The remove does not have any effect.
			return ranges;
		}

		final int potentialFromIndex = RangeUtil.floorIndexFrom(ranges, removal.from);

		final int fromIndex;
		if (potentialFromIndex < 0) {
			fromIndex = 0;
		} else  {
			final IRangeUnion.Range bestFromRange = ranges[potentialFromIndex];
			if (bestFromRange.from < removal.from) {
				// The token [removal.from:todecide.to] is inside bestFromRange (no left side)
				if (toIndex == potentialFromIndex) {
					// Same range, we have to split (which is not supported)
					return ranges;
				} else {
					// Simply ends the potentialFromIndex
					fromIndex = potentialFromIndex + 1;
				}
			} else {
				// The remove token can be contained into an existing range here.
				fromIndex = potentialFromIndex;
			}
		}

		// Ranges fromIndex..toIndex lie entirely within the removal; e.g. [1-2, 4-5, 7-9] minus
		// 3-6 drops only 4-5.
		if (fromIndex < toIndex + 1) {
			// Copy to an array without the range [fromIndex, toIndex]
			return QfsArrays.copyButRange(ranges, fromIndex, toIndex + 1);
		} else {
			return ranges;
		}
	}
	
	/**
	 * Utility method to create {@link IRangeUnion} fast. Boundaries should be provided in order,
	 * i.e., <code>rangeUnion(1, 5, 7, 9)</code> returns <code>1-5, 7-9</code>.
	 */
	public static IRangeUnion rangeUnion(long... boundaries) {
		// Boundaries come in from/to pairs; merge joins overlapping or adjacent input.
		assert boundaries.length % 2 == 0;

		final IRangeUnion union = new RangeUnion();
		for (int i = 0; i < boundaries.length; i += 2) {
			union.merge(new IRangeUnion.Range(boundaries[i], boundaries[i + 1]));
		}
		return union;
	}

}
