package com.ixdaro.database.internal.query;

import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionaryWithHash;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.IAggregateStoreBinding;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link IPointAggregateStore} whose points are held in a writable point dictionary: the position of a point
 * in the dictionary is the row of its aggregates.
 */
public class PointAggregateStore implements IPointAggregateStore {

	/** The points. */
	private final IFixedLengthIntegerArrayDictionary points;

	/** The aggregates, one row per point. */
	private final IAggregateStore aggregates;

	/** Tracks the number of points of this result. */
	private final IRetrievalResultTracker resultTracker;

	/**
	 * Constructor.
	 *
	 * @param points        the points
	 * @param aggregates    the aggregates of the points
	 * @param resultTracker tracks the number of points of this result
	 */
	public PointAggregateStore(
			final IFixedLengthIntegerArrayDictionary points,
			final IAggregateStore aggregates,
			final IRetrievalResultTracker resultTracker) {
		this.points = points;
		this.aggregates = aggregates;
		this.resultTracker = resultTracker;
	}

	@Override
	public IFixedLengthIntegerArrayDictionary getPoints() {
		return this.points;
	}

	@Override
	public IAggregateStore getAggregates() {
		return this.aggregates;
	}

	/**
	 * Makes room for the aggregates of the given number of points, counting them in the result tracker.
	 *
	 * @param capacity the number of points to hold
	 */
	public void ensureCapacity(final int capacity) {
		// The tracker is given the new total number of points, not an increment, before the
		// aggregates grow.
		this.resultTracker.contributeWithTotal(capacity);
		this.aggregates.ensureCapacity(capacity);
	}

	/**
	 * Merges this store with others of the same points and aggregates: the aggregates of a point present in
	 * several stores are aggregated together.
	 *
	 * @param others the stores to merge with this one
	 * @return a new store holding all points, or this store when there is nothing to merge
	 */
	public PointAggregateStore merge(final List<PointAggregateStore> others) {
		// With nothing to merge, this very store is returned, not a copy.
		if (others.isEmpty()) {
			return this;
		}
		// The merged store starts empty, with the same point length and an aggregate store spawned
		// with the same transience. It shares this store's tracker.
		final PointAggregateStore merged = new PointAggregateStore(
				new IntegerArrayDictionaryWithHash(this.points.getPointLength()),
				this.aggregates.spawn(this.aggregates.isTransient()),
				this.resultTracker);
		// This store is contributed first, so its points are mapped before those of the others.
		final List<PointAggregateStore> stores = new ArrayList<>(others.size() + 1);
		stores.add(this);
		stores.addAll(others);
		for (final PointAggregateStore store : stores) {
			merged.contribute(store);
		}
		return merged;
	}

	/**
	 * Adds the points and aggregates of the given store to this one.
	 *
	 * @param source the store to add
	 */
	private void contribute(final PointAggregateStore source) {
		final int sourceSize = source.points.size();
		// An empty source adds nothing, and returning here also skips binding its aggregates.
		if (sourceSize == 0) {
			return;
		}
		final IAggregateStoreBinding binding = this.aggregates.bindAggregates(source.aggregates);
		// Room is reserved for the case where every source point is new. The call after the loop
		// reports the actual count once duplicates are known.
		this.ensureCapacity(this.points.size() + sourceSize);
		for (int row = 0; row < sourceSize; row++) {
			// A point mapped at or past the size before the call is new, and a known point maps
			// below it. For example, with size 5, a new point gets row 5 and a known one gets a
			// row from 0 to 4.
			final int sizeBefore = this.points.size();
			final int[] coordinates = new int[this.points.getPointLength()];
			source.points.transferCoordinates(row, coordinates);
			final int destinationRow = this.points.map(coordinates);
			// A new point has its aggregates copied into the empty row. A point already present
			// has its source aggregates combined with those already held.
			if (destinationRow >= sizeBefore) {
				binding.copy(row, destinationRow);
			} else {
				binding.aggregate(row, destinationRow);
			}
		}
		this.ensureCapacity(this.points.size());
	}
}
