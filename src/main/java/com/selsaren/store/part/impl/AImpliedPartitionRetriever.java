package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioning;

import gnu.trove.map.TIntIntMap;

/**
 * Visitor returning the partition of a given implied partitioning that holds a partition of the
 * visited, implying, partitioning.
 *
 * @param <P> the type of the implied partitioning
 */
public abstract class AImpliedPartitionRetriever<P extends IPartitioning> extends APartitioningVisitorFactory<Integer> {

	/** The implied partitioning */
	protected final P impliedPartitioning;

	/** Maps the fields of the visited partitioning to the fields of the implied one */
	protected final TIntIntMap fieldMapping;

	/** The partition of the visited partitioning */
	protected final int implyingPartitionId;

	public AImpliedPartitionRetriever(P impliedPartitioning, TIntIntMap fieldMapping, int implyingPartitionId) {
		this.impliedPartitioning = impliedPartitioning;
		this.fieldMapping = fieldMapping;
		this.implyingPartitionId = implyingPartitionId;
	}

	/**
	 * An adaptive partitioning implies nothing by default; a subclass overrides this for the one
	 * case it accepts.
	 */
	@Override
	public Integer visit(AdaptivePartitioning partitioning) {
		return throwCannotGetImpliedPartition(partitioning);
	}

	/**
	 * @param partitioning the visited partitioning
	 * @return never returns
	 * @throws UnsupportedOperationException always, the visited partitioning does not imply
	 */
	protected Integer throwCannotGetImpliedPartition(IPartitioning partitioning) {
		// Declared to return Integer so callers can use it in a return or a ternary expression.
		throw new UnsupportedOperationException("The partitioning " + partitioning + " does not imply the partitioning " + impliedPartitioning
				+ ", the partition " + implyingPartitionId + " cannot be mapped to one of its partitions.");
	}

}
