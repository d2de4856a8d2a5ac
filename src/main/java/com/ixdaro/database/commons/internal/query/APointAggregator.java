package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.column.IColumnarTable;
import com.selsaren.dic.IPointList;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.IAggregateStoreBinding;

/**
 * Basic implementation for a {@link IPointAggregator}
 * @see IPointAggregator
 */
public abstract class APointAggregator implements IPointAggregator {

	/** the source of the points and aggregates */
	protected final Object source;
	/** the points container to aggregate from */
	protected final IPointList sourcePoints;
	/** the destination {@link PointAggregateStore} */
	protected final PointAggregateStore destination;
	/** the aggregate store binding */
	protected final IAggregateStoreBinding binding;
	/** array indexes of value that needs to become wildcard */
	protected final int[] wildcards;

	/**
	 * Constructor
	 * @param source the source of the points and aggregates
	 * @param destination the destination {@link PointAggregateStore}
	 * @param wildcards array indexes of value that needs to become wildcard
	 */
	protected APointAggregator(final IPointAggregateStore source,
			final PointAggregateStore destination,
			final int[] wildcards) {
		// The source must be assigned first: bindToSource below reads this field to pick the
		// binding kind.
		this.source = source;
		this.sourcePoints = source.getPoints();
		this.destination = destination;
		// Binding happens once at construction, so a source that is neither a columnar table nor a
		// point aggregate store fails here rather than while aggregating.
		this.binding = this.bindToSource(destination.getAggregates());
		this.wildcards = wildcards;
	}

	/**
	 * @param destination the destination to bind to
	 * @return the {@link IAggregateStoreBinding}
	 */
	protected IAggregateStoreBinding bindToSource(final IAggregateStore destination) {
		// Columnar tables are checked first; an object implementing both interfaces is bound as a
		// table.
		if (this.source instanceof IColumnarTable) {
			return destination.bindSource((IColumnarTable) this.source);
		} else if (this.source instanceof IPointAggregateStore) {
			return
					destination.bindAggregates(((IPointAggregateStore) this.source).getAggregates());
		} else {
			// Any other source type is rejected rather than bound partially.
			throw new IxdaRoRuntimeException("Unknown source type: " + this.source.getClass());
		}
	}

	/**
	 * @return a new point array with destination point length
	 */
	protected int[] createDestinationBuffer() {
		// The buffer is sized by the destination's point length, not the source's, since wildcard
		// positions are written into the destination layout.
		return new int[this.destination.getPoints().getPointLength()];
	}
}
