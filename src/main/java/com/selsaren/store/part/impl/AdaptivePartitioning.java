/*
 * Cartesian partitioning variant, plus the visitors that relate it to other partitionings. accept
 * sends each visitor to its adaptive overload. The checker and the two retrievers compare the
 * visited partitioning by reference with the one they hold, so only that very instance counts; any
 * other partitioning gives false or an UnsupportedOperationException. The greatest common
 * partitioning calculator instead combines per-field functions on the target fields.
 */
package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningVisitor;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.trove.impl.QIntSingletonSet;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

/**
 * Cartesian partitioning whose partitions are given on demand, as the combinations of coordinates
 * appear. Only an equal adaptive partitioning is known to imply it.
 */
public class AdaptivePartitioning extends CartesianProductPartitioning {

	private static final long serialVersionUID = 1L;

	public AdaptivePartitioning(int[] fields, IntIntFunction[] functions) {
		super(fields, functions);
	}

	@Override
	public <T> T accept(IPartitioningVisitor<T> visitor) {
		// Picks the AdaptivePartitioning overload, so visitors can treat this type apart from the
		// cartesian one it extends.
		return visitor.visit(this);
	}

	public static class AdaptivePartitioningImplicationChecker extends APartitioningImplicationChecker<AdaptivePartitioning> {

		public AdaptivePartitioningImplicationChecker(AdaptivePartitioning impliedPartitioning, TIntIntMap fieldMapping) {
			super(impliedPartitioning, fieldMapping);
		}

		@Override
		public Boolean visit(ConstantPartitioning partitioning) {
			return false;
		}

		@Override
		public Boolean visit(SinglePartitioning partitioning) {
			return false;
		}

		@Override
		public Boolean visit(CartesianProductPartitioning partitioning) {
			return false;
		}

		@Override
		public Boolean visit(HierarchicalPartitioning partitioning) {
			return false;
		}

		@Override
		public Boolean visit(MultipleFieldsModuloPartitioning partitioning) {
			return false;
		}

		@Override
		public Boolean visit(AdaptivePartitioning partitioning) {
			// Identity, not equals: an equal but distinct adaptive partitioning may have given its
			// partition IDs in another order, so it is not counted as implying this one.
			return partitioning == impliedPartitioning;
		}
	}

	public static class AdaptiveModuloPartitioningImpliedPartitionRetriever extends AImpliedPartitionRetriever<AdaptivePartitioning> {

		public AdaptiveModuloPartitioningImpliedPartitionRetriever(AdaptivePartitioning impliedPartitioning, TIntIntMap fieldMapping,
				int implyingPartitionId) {
			super(impliedPartitioning, fieldMapping, implyingPartitionId);
		}

		@Override
		public Integer visit(ConstantPartitioning partitioning) {
			return throwCannotGetImpliedPartition(partitioning);
		}

		@Override
		public Integer visit(SinglePartitioning partitioning) {
			return throwCannotGetImpliedPartition(partitioning);
		}

		@Override
		public Integer visit(CartesianProductPartitioning partitioning) {
			return throwCannotGetImpliedPartition(partitioning);
		}

		@Override
		public Integer visit(HierarchicalPartitioning partitioning) {
			return throwCannotGetImpliedPartition(partitioning);
		}

		@Override
		public Integer visit(MultipleFieldsModuloPartitioning partitioning) {
			return throwCannotGetImpliedPartition(partitioning);
		}

		@Override
		public Integer visit(AdaptivePartitioning partitioning) {
			// The same instance shares its partition IDs, so the implying partition ID is returned
			// unchanged; for example, partition 5 maps to 5.
			return partitioning == impliedPartitioning ? implyingPartitionId : throwCannotGetImpliedPartition(partitioning);
		}
	}

	public static class AdaptivePartitioningOriginalPartitionRetriever extends AOriginalPartitionRetriever<AdaptivePartitioning> {

		public AdaptivePartitioningOriginalPartitionRetriever(AdaptivePartitioning originalPartitioning, int reducedPartitionId) {
			super(originalPartitioning, reducedPartitionId);
		}

		@Override
		public TIntSet visit(AdaptivePartitioning partitioning) {
			// Only the original instance itself counts as its own reduction, so a reduced
			// partition matches exactly one original partition with the same ID. The other visit
			// methods fall back on the base class and throw.
			return partitioning == originalPartitioning ? new QIntSingletonSet(reducedPartitionId) : throwNotReduced(partitioning);
		}
	}

	public static class GcpCalculator extends AGreatestCommonPartitioningCalculator<AdaptivePartitioning> {

		public GcpCalculator(AdaptivePartitioning partitioning, TIntSet targetFields) {
			super(partitioning, targetFields);
		}

		@Override
		public IPartitioning visit(SinglePartitioning other) {
			return combine(other, partitioning);
		}

		@Override
		public IPartitioning visit(CartesianProductPartitioning other) {
			return combine(other, partitioning);
		}

		@Override
		public IPartitioning visit(HierarchicalPartitioning other) {
			return combine(other, partitioning);
		}

		@Override
		public IPartitioning visit(MultipleFieldsModuloPartitioning other) {
			return combine(other, partitioning);
		}

		@Override
		public IPartitioning visit(AdaptivePartitioning other) {
			// Another instance goes through combine, which keeps only the target fields both
			// share. For example, if neither function is a function of the other, modulo 4 and
			// modulo 6 on one field give gcd 2 and so a modulo 2 function.
			return other == partitioning ? partitioning : combine(other, partitioning);
		}
	}

}
