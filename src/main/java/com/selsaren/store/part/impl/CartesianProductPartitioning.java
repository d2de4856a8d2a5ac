/*
 * Maps each record to a partition by applying one function per field, which gives an array of
 * coordinates. Each distinct coordinate array gets an ID from the coordinatesToPartitionId
 * dictionary. When getStandaloneCardinality() is positive, the constructor maps every combination
 * up front. Otherwise IDs are handed out lazily by getOrMapPartitionId, in the order combinations
 * are first seen. Reading an ID back gives its coordinates, and the nested visitors use that to
 * relate this partitioning to other partitioning kinds.
 */
package com.selsaren.store.part.impl;

import java.util.Arrays;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.part.IFieldNameSupplier;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningVisitor;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

/**
 * Partitioning on several fields, each with its own function: a partition is a combination of the
 * outputs of the functions. When every function is bounded, the partition IDs follow the
 * lexicographic order of the combinations.
 */
public class CartesianProductPartitioning extends APartitioningWithMultipleStandalonePartitionings implements IPartitioning {

	private static final long serialVersionUID = 1L;

	/** Gives each combination of coordinates its partition ID */
	protected final IWritableDictionary<int[]> coordinatesToPartitionId = new IntegerArrayDictionary();

	public CartesianProductPartitioning(int[] fields, IntIntFunction[] functions) {
		super(fields, functions);
		// Only a positive standalone cardinality allows enumerating the combinations; otherwise
		// the dictionary starts empty.
		if (getStandaloneCardinality() > 0) {
			mapAllCoordinates(new int[fields.length], 0);
		}
	}

	/**
	 * Fills coordinates depth-first, and the last index varies fastest. For example, cardinalities
	 * 2 and 3 map (0,0), (0,1), (0,2), (1,0), (1,1), (1,2) in that order.
	 */
	private void mapAllCoordinates(int[] coordinates, int index) {
		if (index == coordinates.length) {
			// The recursion keeps overwriting this single array, so each combination is passed to
			// the dictionary as its own copy.
			coordinatesToPartitionId.map(coordinates.clone());
			return;
		}
		for (int c = 0; c < functions[index].getCardinality(); c++) {
			coordinates[index] = c;
			mapAllCoordinates(coordinates, index + 1);
		}
	}

	@Override
	public int getPartitionId(IArrayReader record) {
		// A fresh array per call means concurrent callers share nothing except the dictionary.
		final int[] coordinates = new int[fields.length];
		calculateCoordinates(record, coordinates);
		return getOrMapPartitionId(coordinates);
	}

	/**
	 * A non-negative position is an existing ID, so the common hit path takes no lock. Only
	 * mapping a new combination is serialized on the dictionary. The array is passed without
	 * cloning; every caller here builds a fresh one.
	 */
	protected int getOrMapPartitionId(int[] coordinates) {
		final int position = coordinatesToPartitionId.getPosition(coordinates);
		if (position >= 0) {
			return position;
		}
		synchronized (coordinatesToPartitionId) {
			return coordinatesToPartitionId.map(coordinates);
		}
	}

	/**
	 * @param partitionId a partition ID
	 * @return the output of each function for that partition
	 */
	public int[] getPartitionCoordinates(int partitionId) {
		return coordinatesToPartitionId.read(partitionId);
	}

	@Override
	public int getMaxPartitionId() {
		final int cardinality = getCardinality();
		// With a bounded cardinality, for example 6, the result is 5. Otherwise it is the highest
		// ID handed out so far, which is -1 while the dictionary is empty.
		return cardinality > 0 ? cardinality - 1 : coordinatesToPartitionId.size() - 1;
	}

	@Override
	public int getCardinality() {
		return getStandaloneCardinality();
	}

	@Override
	public <T> T accept(IPartitioningVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public boolean canSkipPartitions(int[] knownFields) {
		return canSkipPartitionsOnStandalonePart(knownFields);
	}

	@Override
	public TIntSet getPossiblePartitionIds(int[] knownFields, int[] values) {
		final int[] coordinatesWithWildcard = new int[fields.length];
		// A coordinate left at -1 acts as a wildcard in the match below, because the field behind
		// it is not among the known fields.
		Arrays.fill(coordinatesWithWildcard, -1);
		calculateCoordinatesForPartialRecord(knownFields, values, coordinatesWithWildcard);
		final TIntSet result = new TIntHashSet();
		// Scans every mapped ID, so with unbounded functions only IDs already assigned can be
		// returned. For example, with cardinalities 2 and 3, the pattern (1,-1) matches (1,0),
		// (1,1) and (1,2).
		for (int partitionId = 0; partitionId < coordinatesToPartitionId.size(); partitionId++) {
			final int[] coordinates = coordinatesToPartitionId.read(partitionId);
			boolean matches = true;
			for (int i = 0; i < coordinates.length && matches; i++) {
				matches = coordinatesWithWildcard[i] == -1 || coordinatesWithWildcard[i] == coordinates[i];
			}
			if (matches) {
				result.add(partitionId);
			}
		}
		return result;
	}

	@Override
	public boolean isPartitionedByValue(int field) {
		return checkFieldPartitionedByValue(field);
	}

	@Override
	public TIntIntMap getPartitionedByValueMap(int partitionId) {
		final TIntIntMap result = new QIntIntHashMap();
		final int[] coordinates = getPartitionCoordinates(partitionId);
		for (int i = 0; i < fields.length; i++) {
			// Only invertible functions give back a field value, so the map can hold fewer entries
			// than there are fields, or none at all.
			if (functions[i].isInvertible()) {
				result.put(fields[i], functions[i].inverse(coordinates[i]));
			}
		}
		return result;
	}

	@Override
	public int[] canBeReduced(int[] selectedFields) {
		// Keeps this partitioning's own field order and returns null, not an empty array, when no
		// field is selected.
		final int[] kept = Arrays.stream(fields).filter(f -> QfsArrays.contains(selectedFields, f)).toArray();
		return kept.length == 0 ? null : kept;
	}

	@Override
	public IPartitioning createReducedPartitioning(int[] selectedFields) {
		return reducePartitioning(selectedFields).toPartitioning();
	}

	@Override
	public IPartitioning translate(TIntIntMap fieldMapping) {
		// The functions array is cloned shallowly. The constructor reference rebuilds the
		// dictionary, enumerating again when the functions are bounded.
		return PartitioningUtil.createCartesianPartition(IPartitioning.translateFields(fields, fieldMapping), functions.clone(),
				CartesianProductPartitioning::new);
	}

	@Override
	public String toHumanString(IFieldNameSupplier fieldNameSupplier) {
		final StringBuilder sb = new StringBuilder();
		toHumanString(sb, fieldNameSupplier);
		return sb.toString();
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
	public String toString() {
		return getClass().getSimpleName() + "{" + toHumanString(PositionToStringFieldSupplier.INSTANCE) + "}";
	}

	/**
	 * Answers whether the visited partitioning implies this one under fieldMapping. A single
	 * partitioning's field and function are wrapped into one-element arrays so isImpliedBy can be
	 * reused.
	 */
	public static class CartesianProductPartitioningImplicationChecker extends APartitioningImplicationChecker<CartesianProductPartitioning> {

		public CartesianProductPartitioningImplicationChecker(CartesianProductPartitioning impliedPartitioning, TIntIntMap fieldMapping) {
			super(impliedPartitioning, fieldMapping);
		}

		@Override
		public Boolean visit(ConstantPartitioning partitioning) {
			return false;
		}

		@Override
		public Boolean visit(SinglePartitioning partitioning) {
			return impliedPartitioning.isImpliedBy(partitioning.getPartitioningFields(),
					new IntIntFunction[] { partitioning.getPartitioningFunction() }, fieldMapping);
		}

		@Override
		public Boolean visit(CartesianProductPartitioning partitioning) {
			return impliedPartitioning.isImpliedBy(partitioning.fields, partitioning.functions, fieldMapping);
		}

		@Override
		public Boolean visit(HierarchicalPartitioning partitioning) {
			return partitioning.impliesCartesianPartitioning(impliedPartitioning.fields, impliedPartitioning.functions, fieldMapping);
		}

		@Override
		public Boolean visit(MultipleFieldsModuloPartitioning partitioning) {
			return partitioning.impliesCartesianPartitioning(impliedPartitioning.fields, impliedPartitioning.functions, fieldMapping);
		}
	}

	/**
	 * Turns an ID of the visited, implying partitioning into an ID here. It reads the implying
	 * coordinates, converts them, then calls getOrMapPartitionId, which can add a combination when
	 * the functions are unbounded. A single partitioning's ID serves directly as its only
	 * coordinate.
	 */
	public static class CartesianProductPartitioningImpliedPartitionRetriever extends AImpliedPartitionRetriever<CartesianProductPartitioning> {

		public CartesianProductPartitioningImpliedPartitionRetriever(CartesianProductPartitioning impliedPartitioning, TIntIntMap fieldMapping,
				int implyingPartitionId) {
			super(impliedPartitioning, fieldMapping, implyingPartitionId);
		}

		@Override
		public Integer visit(ConstantPartitioning partitioning) {
			return throwCannotGetImpliedPartition(partitioning);
		}

		@Override
		public Integer visit(SinglePartitioning partitioning) {
			return fromImplying(partitioning.getPartitioningFields(), new IntIntFunction[] { partitioning.getPartitioningFunction() },
					new int[] { implyingPartitionId });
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

		protected int fromImplying(int[] otherFields, IntIntFunction[] otherFunctions, int[] otherCoordinates) {
			final int[] coordinates = new int[impliedPartitioning.fields.length];
			impliedPartitioning.calculateCoordinatesUsingCoordinatesFromImplyingPartitioning(otherFields, otherFunctions, otherCoordinates, fieldMapping,
					coordinates);
			return impliedPartitioning.getOrMapPartitionId(coordinates);
		}
	}

	/**
	 * Maps a reduced partition ID back to the matching IDs here. With no known fields, every
	 * mapped ID matches. Otherwise the reduced partition's ID or coordinates are passed as the
	 * values of its fields.
	 */
	public static class CartesianProductPartitioningOriginalPartitionRetriever extends AOriginalPartitionRetriever<CartesianProductPartitioning> {

		public CartesianProductPartitioningOriginalPartitionRetriever(CartesianProductPartitioning originalPartitioning, int reducedPartitionId) {
			super(originalPartitioning, reducedPartitionId);
		}

		@Override
		public TIntSet visit(ConstantPartitioning partitioning) {
			return originalPartitioning.getPossiblePartitionIds(new int[0], new int[0]);
		}

		@Override
		public TIntSet visit(SinglePartitioning partitioning) {
			return originalPartitioning.getPossiblePartitionIds(partitioning.getPartitioningFields(), new int[] { reducedPartitionId });
		}

		@Override
		public TIntSet visit(CartesianProductPartitioning partitioning) {
			return originalPartitioning.getPossiblePartitionIds(partitioning.fields, partitioning.getPartitionCoordinates(reducedPartitionId));
		}
	}

	/**
	 * The order of the arguments to combine depends on the visited type.
	 */
	public static class GcpCalculator extends AGreatestCommonPartitioningCalculator<CartesianProductPartitioning> {

		public GcpCalculator(CartesianProductPartitioning partitioning, TIntSet targetFields) {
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
