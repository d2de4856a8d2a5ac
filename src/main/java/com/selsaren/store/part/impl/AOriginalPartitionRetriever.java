package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioning;

import gnu.trove.set.TIntSet;

/**
 * Visitor returning the partitions of an original partitioning whose records can fall into a
 * partition of the visited partitioning, a reduced partitioning of the original one.
 *
 * @param <P> the type of the original partitioning
 */
public abstract class AOriginalPartitionRetriever<P extends IPartitioning> extends APartitioningVisitorFactory<TIntSet> {

	/** The original partitioning */
	protected final P originalPartitioning;

	/** The partition of the visited, reduced, partitioning */
	protected final int reducedPartitionId;

	public AOriginalPartitionRetriever(P originalPartitioning, int reducedPartitionId) {
		this.originalPartitioning = originalPartitioning;
		this.reducedPartitionId = reducedPartitionId;
	}

	/**
	 * Every visited type is rejected by default; each subclass overrides only the visit for the
	 * type that can be a reduction of its original partitioning.
	 */
	@Override
	public TIntSet visit(ConstantPartitioning partitioning) {
		return throwNotReduced(partitioning);
	}

	@Override
	public TIntSet visit(SinglePartitioning partitioning) {
		return throwNotReduced(partitioning);
	}

	@Override
	public TIntSet visit(CartesianProductPartitioning partitioning) {
		return throwNotReduced(partitioning);
	}

	@Override
	public TIntSet visit(HierarchicalPartitioning partitioning) {
		return throwNotReduced(partitioning);
	}

	@Override
	public TIntSet visit(MultipleFieldsModuloPartitioning partitioning) {
		return throwNotReduced(partitioning);
	}

	@Override
	public TIntSet visit(AdaptivePartitioning partitioning) {
		return throwNotReduced(partitioning);
	}

	/**
	 * @param partitioning the visited partitioning
	 * @return never returns
	 * @throws UnsupportedOperationException always, the visited partitioning is not a reduction of
	 *         the original one
	 */
	protected TIntSet throwNotReduced(IPartitioning partitioning) {
		// Declared to return TIntSet so callers can use it in a return or a ternary expression.
		throw new UnsupportedOperationException("The partitioning " + partitioning + " is not a reduced partitioning of " + originalPartitioning);
	}

}
