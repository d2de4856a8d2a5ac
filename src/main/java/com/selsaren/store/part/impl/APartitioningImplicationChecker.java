package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioning;

import gnu.trove.map.TIntIntMap;

/**
 * Visitor telling whether the visited partitioning implies a given partitioning: each partition of
 * the visited one falls into a single partition of the implied one.
 *
 * @param <P> the type of the implied partitioning
 */
public abstract class APartitioningImplicationChecker<P extends IPartitioning> extends APartitioningVisitorFactory<Boolean> {

	/** The partitioning that may be implied */
	protected final P impliedPartitioning;

	/** Maps the fields of the visited partitioning to the fields of the implied one */
	protected final TIntIntMap fieldMapping;

	/**
	 * Only the adaptive case has a default here; subclasses answer every other visited type.
	 */
	public APartitioningImplicationChecker(P impliedPartitioning, TIntIntMap fieldMapping) {
		this.impliedPartitioning = impliedPartitioning;
		this.fieldMapping = fieldMapping;
	}

	/**
	 * The partitions of an adaptive partitioning are not known in advance, so it implies none but
	 * the constant partitioning.
	 */
	@Override
	public Boolean visit(AdaptivePartitioning partitioning) {
		return false;
	}

}
