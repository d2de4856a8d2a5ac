package com.selsaren.store.part.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.store.part.IFieldNameSupplier;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;

/**
 * Base of the partitionings made of standalone partitionings: each partitioning field gets its own
 * function, and the coordinates of a record are the outputs of these functions.
 */
public abstract class APartitioningWithMultipleStandalonePartitionings implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The partitioning fields, sorted */
	protected final int[] fields;

	/** The function of each partitioning field */
	protected final IntIntFunction[] functions;

	protected APartitioningWithMultipleStandalonePartitionings(int[] fields, IntIntFunction[] functions) {
		this.fields = fields;
		this.functions = functions;
	}

	public int[] getPartitioningFields() {
		return fields;
	}

	public IntIntFunction[] getPartitioningFunctions() {
		return functions;
	}

	/**
	 * @return the product of the cardinalities of the functions, -1 when one of them is unbounded
	 */
	protected int getStandaloneCardinality() {
		int cardinality = 1;
		for (IntIntFunction function : functions) {
			// Stops at the first function with an unknown cardinality. With no functions the
			// result is 1.
			if (function.getCardinality() <= 0) {
				return -1;
			}
			// Cardinalities 4 and 3 give 12.
			cardinality *= function.getCardinality();
		}
		return cardinality;
	}

	/**
	 * Writes the coordinate of each field of the record in the first slots of the given array.
	 */
	protected void calculateCoordinates(IArrayReader record, int[] coordinates) {
		for (int i = 0; i < fields.length; i++) {
			// Only the first fields.length slots are written; any further slots are left for the
			// caller.
			coordinates[i] = functions[i].compute(record.readInt(fields[i]));
		}
	}

	/**
	 * @return whether each of these functions is a function of a function of the other partitioning
	 *         on a field mapped to it
	 */
	public boolean isImpliedBy(int[] otherFields, IntIntFunction[] otherFunctions, TIntIntMap fieldMapping) {
		for (int i = 0; i < fields.length; i++) {
			// A part with no fields is implied by any partitioning and returns true.
			final int index = indexOfMappedField(otherFields, fieldMapping, fields[i]);
			if (index == -1 || !functions[i].isFunctionOf(otherFunctions[index])) {
				return false;
			}
		}
		return true;
	}

	public boolean isImpliedBy(APartitioningWithMultipleStandalonePartitionings other, TIntIntMap fieldMapping) {
		return isImpliedBy(other.fields, other.functions, fieldMapping);
	}

	/**
	 * @return the index in {@code otherFields} of the field mapped on {@code field}, or -1
	 */
	protected static int indexOfMappedField(int[] otherFields, TIntIntMap fieldMapping, int field) {
		for (int j = 0; j < otherFields.length; j++) {
			// Here fieldMapping maps the other partitioning's fields to this one's. The first
			// other field mapped on this field wins.
			if (fieldMapping.containsKey(otherFields[j]) && fieldMapping.get(otherFields[j]) == field) {
				return j;
			}
		}
		return -1;
	}

	/**
	 * Writes in the first slots of {@code coordinates} the coordinates of this part, computed from the
	 * coordinates of a partition of an implying partitioning.
	 */
	public void calculateCoordinatesUsingCoordinatesFromImplyingPartitioning(int[] otherFields, IntIntFunction[] otherFunctions, int[] otherCoordinates,
			TIntIntMap fieldMapping, int[] coordinates) {
		for (int i = 0; i < fields.length; i++) {
			final int index = indexOfMappedField(otherFields, fieldMapping, fields[i]);
			// The mapped field must exist, as isImpliedBy checks; otherwise index is -1 and the
			// array access throws ArrayIndexOutOfBoundsException.
			coordinates[i] = functions[i].compute(otherFunctions[index], otherCoordinates[index]);
		}
	}

	/**
	 * Writes in the first slots of {@code coordinatesWithWildcard} the coordinates of the known
	 * fields; the others keep their wildcard.
	 */
	public void calculateCoordinatesForPartialRecord(int[] knownFields, int[] values, int[] coordinatesWithWildcard) {
		for (int i = 0; i < fields.length; i++) {
			final int index = QfsArrays.indexOf(knownFields, fields[i]);
			if (index != -1) {
				// Fields that are not known keep their -1 wildcard.
				coordinatesWithWildcard[i] = functions[i].compute(values[index]);
			}
		}
	}

	/**
	 * @return whether the field is one of this part and partitioned by value
	 */
	public boolean checkFieldPartitionedByValue(int field) {
		final int index = QfsArrays.indexOf(fields, field);
		// An invertible function recovers the value from the partition, so each partition holds
		// one value of the field.
		return index != -1 && functions[index].isInvertible();
	}

	/**
	 * @return whether one of the fields is a field of this part
	 */
	protected boolean canSkipPartitionsOnStandalonePart(int[] knownFields) {
		for (int field : fields) {
			if (QfsArrays.contains(knownFields, field)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the standalone partitionings of this part on the selected fields
	 */
	public PartitioningReductionResult reducePartitioning(int[] selectedFields) {
		final PartitioningReductionResult result = new PartitioningReductionResult();
		for (int i = 0; i < fields.length; i++) {
			// Kept fields follow this part's field order, whatever the order of selectedFields.
			if (QfsArrays.contains(selectedFields, fields[i])) {
				result.addPartitioning(fields[i], functions[i]);
			}
		}
		return result;
	}

	/**
	 * @return whether one of the coordinates is not the -1 wildcard
	 */
	public static boolean containsNonWildCardCoordinate(int[] coordinates) {
		for (int coordinate : coordinates) {
			if (coordinate != -1) {
				return true;
			}
		}
		return false;
	}

	protected void toHumanString(StringBuilder sb, IFieldNameSupplier fieldNameSupplier) {
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				sb.append(" x ");
			}
			sb.append(functions[i].toHumanString(List.of(fieldNameSupplier.apply(fields[i]))));
		}
	}

	@Override
	public int hashCode() {
		// Array contents are hashed, and functions are compared with their own equals, so equal
		// arrays held by different instances are equal.
		return 31 * Arrays.hashCode(fields) + Arrays.hashCode(functions);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final APartitioningWithMultipleStandalonePartitionings other = (APartitioningWithMultipleStandalonePartitionings) obj;
		return Arrays.equals(fields, other.fields) && Arrays.equals(functions, other.functions);
	}

	/**
	 * The standalone partitionings kept by a reduction.
	 */
	public static class PartitioningReductionResult {

		/** The fields kept */
		protected final TIntList fields = new TIntArrayList();

		/** The function of each field kept */
		protected final List<IntIntFunction> functions = new ArrayList<>();

		public void addPartitioning(int field, IntIntFunction function) {
			fields.add(field);
			functions.add(function);
		}

		public int[] getFields() {
			return fields.toArray();
		}

		public IntIntFunction[] getFunctions() {
			return functions.toArray(new IntIntFunction[0]);
		}

		/**
		 * @return the partitioning over the kept fields: constant, single or cartesian
		 */
		public IPartitioning toPartitioning() {
			if (fields.isEmpty()) {
				return ConstantPartitioning.INSTANCE;
			} else if (fields.size() == 1) {
				// One field gives a single partitioning; two or more give a cartesian product.
				return new SinglePartitioning(fields.get(0), functions.get(0));
			}
			return PartitioningUtil.createCartesianPartition(getFields(), getFunctions(), CartesianProductPartitioning::new);
		}
	}

}
