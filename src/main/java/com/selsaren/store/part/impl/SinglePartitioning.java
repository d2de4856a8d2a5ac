/*
 * Partitions records on one int field: the ID is the function applied to that field's value.
 * Cardinality comes from the function, and a non-positive one is treated as unbounded. The nested
 * visitors relate this partitioning to the others. They locate this field among the other
 * partitioning's fields through fieldMapping, then require or compose this function as a function
 * of the other one.
 */
package com.selsaren.store.part.impl;

import java.util.List;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.part.IFieldNameSupplier;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningVisitor;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.selsaren.trove.impl.QIntSingletonSet;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

/**
 * Partitioning on a single field: the partition ID of a record is the output of the function on
 * the value of that field.
 */
public class SinglePartitioning implements IPartitioning {

	private static final long serialVersionUID = 1L;

	/** The partitioning field */
	protected final int field;

	/** The function applied to the field */
	protected final IntIntFunction function;

	public SinglePartitioning(int field, IntIntFunction function) {
		this.field = field;
		this.function = function;
	}

	public IntIntFunction getPartitioningFunction() {
		return function;
	}

	@Override
	public int getPartitionId(IArrayReader record) {
		return function.compute(record.readInt(field));
	}

	/**
	 * With an unbounded function, any non-negative ID.
	 */
	@Override
	public int getMaxPartitionId() {
		// A cardinality of 4 gives 3; a cardinality of 0 gives Integer.MAX_VALUE.
		return function.getCardinality() > 0 ? function.getCardinality() - 1 : Integer.MAX_VALUE;
	}

	@Override
	public int getCardinality() {
		return function.getCardinality();
	}

	@Override
	public int[] getPartitioningFields() {
		return new int[] { field };
	}

	@Override
	public <T> T accept(IPartitioningVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public boolean canSkipPartitions(int[] fields) {
		// Partitions can be skipped only when the single partitioning field is among the known
		// fields.
		return QfsArrays.contains(fields, field);
	}

	@Override
	public TIntSet getPossiblePartitionIds(int[] fields, int[] values) {
		// Expects fields to contain this field, as canSkipPartitions checks. For example, with
		// fields {2,5}, values {10,7} and field 5, the single ID is compute(7).
		return new QIntSingletonSet(function.compute(values[QfsArrays.indexOf(fields, field)]));
	}

	@Override
	public boolean isPartitionedByValue(int field) {
		// A partition maps back to one field value only when the function can be inverted.
		return this.field == field && function.isInvertible();
	}

	@Override
	public TIntIntMap getPartitionedByValueMap(int partitionId) {
		final TIntIntMap result = new QIntIntHashMap();
		// A non-invertible function yields an empty map.
		if (function.isInvertible()) {
			result.put(field, function.inverse(partitionId));
		}
		return result;
	}

	@Override
	public int[] canBeReduced(int[] fields) {
		return QfsArrays.contains(fields, field) ? new int[] { field } : null;
	}

	@Override
	public IPartitioning createReducedPartitioning(int[] selectedFields) {
		// Keeping the field leaves nothing to reduce, so this same instance is returned; dropping
		// it leaves a single constant partition.
		return QfsArrays.contains(selectedFields, field) ? this : ConstantPartitioning.INSTANCE;
	}

	@Override
	public SinglePartitioning translate(TIntIntMap fieldMapping) {
		// The mapping must hold the field, since TIntIntMap.get returns the map's no-entry value
		// for a missing key.
		return new SinglePartitioning(fieldMapping.get(field), function);
	}

	@Override
	public String toHumanString(IFieldNameSupplier fieldNameSupplier) {
		return function.toHumanString(List.of(fieldNameSupplier.apply(field)));
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new DefaultMemoryStatistic.Builder()
				.withName("Partitioning")
				.withCreatorClasses(getClass())
				.withMemoryFootPrint(0L, 0L)
				.build();
	}

	@Override
	public int hashCode() {
		return 31 * field + function.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Comparing classes rather than using instanceof means a subclass instance never equals a
		// SinglePartitioning.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final SinglePartitioning other = (SinglePartitioning) obj;
		return field == other.field && function.equals(other.function);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + toHumanString(PositionToStringFieldSupplier.INSTANCE) + "}";
	}

	/**
	 * Decides whether the visited partitioning implies this one under fieldMapping. A constant
	 * partitioning never does.
	 */
	public static class SinglePartitioningImplicationChecker extends APartitioningImplicationChecker<SinglePartitioning> {

		public SinglePartitioningImplicationChecker(SinglePartitioning impliedPartitioning, TIntIntMap fieldMapping) {
			super(impliedPartitioning, fieldMapping);
		}

		@Override
		public Boolean visit(ConstantPartitioning partitioning) {
			return false;
		}

		@Override
		public Boolean visit(SinglePartitioning partitioning) {
			return implied(partitioning.getPartitioningFields(), new IntIntFunction[] { partitioning.function });
		}

		@Override
		public Boolean visit(CartesianProductPartitioning partitioning) {
			return implied(partitioning.fields, partitioning.functions);
		}

		@Override
		public Boolean visit(HierarchicalPartitioning partitioning) {
			return partitioning.impliesCartesianPartitioning(impliedPartitioning.getPartitioningFields(), new IntIntFunction[] { impliedPartitioning.function },
					fieldMapping);
		}

		@Override
		public Boolean visit(MultipleFieldsModuloPartitioning partitioning) {
			return partitioning.impliesCartesianPartitioning(impliedPartitioning.getPartitioningFields(), new IntIntFunction[] { impliedPartitioning.function },
					fieldMapping);
		}

		/**
		 * An index of -1 means the other partitioning does not use the mapped field, so it cannot
		 * imply this one. Otherwise this function must be a function of the other's function at
		 * that index.
		 */
		protected boolean implied(int[] otherFields, IntIntFunction[] otherFunctions) {
			final int index = APartitioningWithMultipleStandalonePartitionings.indexOfMappedField(otherFields, fieldMapping, impliedPartitioning.field);
			return index != -1 && impliedPartitioning.function.isFunctionOf(otherFunctions[index]);
		}
	}

	public static class SinglePartitioningImpliedPartitionRetriever extends AImpliedPartitionRetriever<SinglePartitioning> {

		public SinglePartitioningImpliedPartitionRetriever(SinglePartitioning impliedPartitioning, TIntIntMap fieldMapping, int implyingPartitionId) {
			super(impliedPartitioning, fieldMapping, implyingPartitionId);
		}

		@Override
		public Integer visit(ConstantPartitioning partitioning) {
			return throwCannotGetImpliedPartition(partitioning);
		}

		@Override
		public Integer visit(SinglePartitioning partitioning) {
			// The implying ID is the other function's output, and this function is computed from
			// it.
			return impliedPartitioning.function.compute(partitioning.function, implyingPartitionId);
		}

		@Override
		public Integer visit(CartesianProductPartitioning partitioning) {
			return fromImplying(partitioning.fields, partitioning.functions, partitioning.getPartitionCoordinates(implyingPartitionId));
		}

		@Override
		public Integer visit(HierarchicalPartitioning partitioning) {
			return fromImplying(partitioning.getPartitioningFields(), partitioning.getPartitioningFunctions(implyingPartitionId),
					partitioning.getPartitionCoordinates(implyingPartitionId));
		}

		@Override
		public Integer visit(MultipleFieldsModuloPartitioning partitioning) {
			return fromImplying(partitioning.getPartitioningFields(), partitioning.getPartitioningFunctions(),
					partitioning.getPartitionCoordinates(implyingPartitionId));
		}

		/**
		 * Unlike implied, there is no -1 check here, so the field must be among otherFields.
		 */
		protected int fromImplying(int[] otherFields, IntIntFunction[] otherFunctions, int[] otherCoordinates) {
			final int index = APartitioningWithMultipleStandalonePartitionings.indexOfMappedField(otherFields, fieldMapping, impliedPartitioning.field);
			return impliedPartitioning.function.compute(otherFunctions[index], otherCoordinates[index]);
		}
	}

	public static class SinglePartitioningOriginalPartitionSeeker extends AOriginalPartitionRetriever<SinglePartitioning> {

		public SinglePartitioningOriginalPartitionSeeker(SinglePartitioning originalPartitioning, int reducedPartitionId) {
			super(originalPartitioning, reducedPartitionId);
		}

		@Override
		public TIntSet visit(SinglePartitioning partitioning) {
			// createReducedPartitioning returns this instance when the field is kept, so the
			// reduced ID equals the original ID.
			return new QIntSingletonSet(reducedPartitionId);
		}
	}

	/**
	 * The order of the arguments to combine depends on the visited type.
	 */
	public static class GcpCalculator extends AGreatestCommonPartitioningCalculator<SinglePartitioning> {

		public GcpCalculator(SinglePartitioning partitioning, TIntSet targetFields) {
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
			return combine(partitioning, other);
		}

		@Override
		public IPartitioning visit(MultipleFieldsModuloPartitioning other) {
			return combine(partitioning, other);
		}

		@Override
		public IPartitioning visit(AdaptivePartitioning other) {
			return combine(partitioning, other);
		}
	}

}
