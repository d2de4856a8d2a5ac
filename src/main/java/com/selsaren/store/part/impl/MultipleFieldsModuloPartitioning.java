package com.selsaren.store.part.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.part.IFieldNameSupplier;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningVisitor;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.selsaren.util.impl.PointHashing;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * This partitioning works like the {@link FieldsModuloPartitioning} with one exception: it takes into account several partitioning fields when
 * doing the modulo on them, for example: point hashing.
 */
public class MultipleFieldsModuloPartitioning extends APartitioningWithCartesianAsSubPartitioning implements IPartitioning.IPartitioningWithMultipleSubPartitionings {
	private static final long serialVersionUID = 1L;
	/**
	 * the list of all the partitioning fields that are used for the multi fields modulo.
	 */
	protected final int[] fields;
	/**
	 * the function to apply to the input after picking the fields
	 */
	protected final MultipleFieldsModuloFunction multiFieldModuloFunction;

	/**
	 * Constructs a partitioning by applying the given function to the provided fields of a record.
	 * 
	 * @param fun
	 *            the function to apply to the input after picking the fields
	 */
	public MultipleFieldsModuloPartitioning(MultipleFieldsModuloFunction fun) {
		this(CartesianSubPartitioning.EMPTY_INSTANCE, fun);
	}

	/**
	 * Constructs a partitioning by applying a given function to a given array of fields from the provided fields of a record.
	 * 
	 * @param cartesianSubPartitioning
	 *            an underlying regular partitioning
	 * @param func
	 *            the function to apply on the last computed field
	 */
	public MultipleFieldsModuloPartitioning(CartesianSubPartitioning cartesianSubPartitioning, MultipleFieldsModuloFunction func) {
		// The cartesian fields come first and the modulo fields last. The dictionary key has one
		// slot per cartesian field, plus one for the modulo result.
		this(cartesianSubPartitioning,
				createDefaultDictionary(cartesianSubPartitioning.fields.length + 1),
				func,
				QfsArrays.concat(cartesianSubPartitioning.fields, func.fields));
	}

	/**
	 * Constructs a partitioning by applying a given function to a given array of fields from the provided fields of a record, with a given
	 * dictionary.
	 * 
	 * @param cartesianSubPartitioning
	 *            an underlying regular partitioning
	 * @param dictionary
	 *            the dictionary used to map the combinations of partition ids to the actual partition ids.
	 * @param func
	 *            the function to apply on the last computed field
	 * @param fields
	 *            the list of all the partitioning fields that are used for the multi fields modulo.
	 */
	public MultipleFieldsModuloPartitioning(
			CartesianSubPartitioning cartesianSubPartitioning, IWritableDictionary<int[]> dictionary, MultipleFieldsModuloFunction func, int[] fields) {
		super(cartesianSubPartitioning, dictionary);
		this.fields = fields;
		this.multiFieldModuloFunction = func;
		// Two checks guard the fields. A single field would reduce this to a plain modulo
		// partitioning. A duplicate field would give the coordinate dictionary and the field
		// lookups two entries for one field.
		if (fields.length < 2) {
			throw new ConfigurationException("The input has only one partitioning fields.",
					"This partitioning scheme must have at least two partitioning fields.");
		}
		if (new TIntHashSet(fields).size() < fields.length) {
			throw new ConfigurationException("Fields duplication: " + Arrays.toString(fields), "Please verify the input partitioning fields.");
		}
	}

	/** {@inheritDoc} */
	@Override
	protected int calculateCardinalityOfOtherPart() {
		return multiFieldModuloFunction.getCardinality();
	}

	/** {@inheritDoc} */
	@Override
	public <T> T accept(IPartitioningVisitor<T> visitor) {
		return visitor.visit(this);
	}

	/** {@inheritDoc} */
	@Override
	protected int[] prepareCoordinatesArray() {
		// The coordinates array has one slot per cartesian field, with the last slot holding the
		// modulo result. Every method that indexes it at cartesianPart.fields.length relies on
		// this layout.
		return createCoordinatesArray(-1, cartesianPart.fields.length + 1);
	}

	/** {@inheritDoc} */
	@Override
	protected void calculateCoordinatesOnOtherPart(IArrayReader record, int[] coordinates) {
		// Only the last slot is written here. The cartesian slots are filled by the base class.
		coordinates[cartesianPart.fields.length] = multiFieldModuloFunction.compute(record);
	}

	@Override
	public int[] getPartitioningFields() {
		return fields;
	}

	/**
	 * @return The multi field modulo function.
	 */
	public MultipleFieldsModuloFunction getMultiFieldModuloFunction() {
		return multiFieldModuloFunction;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean canOtherPartImplyCartesianPartitioning(int[] otherFields, IntIntFunction[] otherFunctions, TIntIntMap fieldMapping,
			TIntSet matchedPartitioningFields) {
		// The modulo part implies a cartesian partitioning only when every field of the other
		// partitioning was matched.
		return matchedPartitioningFields.size() == otherFields.length;
	}

	/**
	 * Returns the partition id in this partitioning implied by a partition of another partitioning.
	 */
	protected int getPartitionId(MultipleFieldsModuloPartitioning other, TIntIntMap fieldMapping, int otherPartitionId) {
		int[] coordinates = prepareCoordinatesArray();
		int[] otherCoordinates = other.getPartitionCoordinates(otherPartitionId);
		cartesianPart.calculateCoordinatesUsingCoordinatesFromImplyingPartitioning(other.cartesianPart.getPartitioningFields(),
				other.cartesianPart.getPartitioningFunctions(), otherCoordinates, fieldMapping, coordinates);

		// Compute the otherPartId using the otherCoordinates of the origin partitioning
		coordinates[cartesianPart.fields.length] = multiFieldModuloFunction.compute(other.multiFieldModuloFunction,
				otherCoordinates[other.cartesianPart.fields.length]);

		return getOrMapPartitionId(coordinates);
	}

	@Override
	public int[] getPartitionCoordinates(int partitionId) {
		return getPartitionCoordinatesKnowingPartitionId(partitionId);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean canSkipPartitionOnOtherPart(int[] fields) {
		// A partition can be skipped only when every modulo field is present in the given fields.
		// With any field missing, the hash cannot be computed.
		for (int f : this.fields) {
			if (!QfsArrays.contains(fields, f)) {
				return false;
			}
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isPartitionedByValueOnOtherPart(int field) {
		// Hashed values never map a partition to a single field value, so no field is partitioned
		// by value on this part, and the map below is always empty.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public TIntIntMap getPartitionedByValueMap(int partitionId) {
		return new QIntIntHashMap();
	}

	/** {@inheritDoc} */
	@Override
	protected int[] prepareCoordinatesArrayWithWildCard() {
		return createCoordinatesArray(-1, cartesianPart.fields.length + 1);
	}

	/** {@inheritDoc} */
	@Override
	protected TIntSet getPartitionIdsForPartialRecord(int[] fields, int[] values, int[] coordinatesWithWildcard) {
		int result = multiFieldModuloFunction.computeWithPartialRecords(fields, values);
		// A -1 result leaves the last slot as a wildcard, so every modulo value matches.
		coordinatesWithWildcard[cartesianPart.fields.length] = result == -1 ? -1 : result;
		return getMatchedPartitionIds(coordinatesWithWildcard);
	}

	/**
	 * Returns the partition ids that might be impacted by a condition on the reduced partitioning.
	 * 
	 * @param reducedPartitioning
	 *            the partitioning retrieved while evaluating the condition
	 * @param reducedPartitionId
	 *            the partition id of the folder where we are searching for ids.
	 * @return the ids of the affected partitions
	 */
	protected TIntSet getPossiblePartitionIds(MultipleFieldsModuloPartitioning reducedPartitioning, int reducedPartitionId) {
		final int[] coordinatesWithWildcard = prepareCoordinatesArrayWithWildCard();
		final int[] otherCoordinates = reducedPartitioning.getPartitionCoordinates(reducedPartitionId);
		// Get the original subCoordinates in this partitioning
		cartesianPart.calculateCoordinatesForPartialRecord(reducedPartitioning.getPartitioningFields(), otherCoordinates, coordinatesWithWildcard);
		coordinatesWithWildcard[cartesianPart.fields.length] = multiFieldModuloFunction.compute(
				reducedPartitioning.multiFieldModuloFunction,
				otherCoordinates[reducedPartitioning.cartesianPart.fields.length]);
		return getMatchedPartitionIds(coordinatesWithWildcard);
	}

	@Override
	public int[] canBeReduced(int[] selectedFields) {
		// Reduction is possible only when all fields, both cartesian and modulo, are selected. The
		// copy keeps callers from changing this array.
		return selectedFields.length > 0 && QfsArrays.containsAll(selectedFields, fields) ? Arrays.copyOf(fields, fields.length) : null;
	}

	@Override
	public IPartitioning createReducedPartitioning(int[] selectedFields) {
		if (selectedFields.length == 0) {
			return ConstantPartitioning.INSTANCE;
		}
		final APartitioningWithMultipleStandalonePartitionings.PartitioningReductionResult reducedStandalone = cartesianPart.reducePartitioning(selectedFields);
		// With any modulo field left out, the hash can no longer be evaluated, so only the reduced
		// cartesian part remains.
		if (!QfsArrays.containsAll(selectedFields, multiFieldModuloFunction.fields)) {
			return reducedStandalone.toPartitioning();
		}
		final CartesianSubPartitioning reducedStandalonePartitioning = reducedStandalone.fields.size() == 0
				? CartesianSubPartitioning.EMPTY_INSTANCE
				: new CartesianSubPartitioning(reducedStandalone.getFields(), reducedStandalone.getFunctions());
		// The function is copied with its fields array duplicated, so the new partitioning does
		// not share that array with this one.
		return new MultipleFieldsModuloPartitioning(reducedStandalonePartitioning, new MultipleFieldsModuloFunction(multiFieldModuloFunction));
	}

	/**
	 * @return the typed functions used by this partitioning to retrieve the partitioned value from the fields.
	 */
	public IntIntFunction[] getPartitioningFunctions() {
		// The functions line up with getPartitioningFields: the cartesian functions first, then
		// the modulo function last, matching the coordinate layout.
		final IntIntFunction[] result = Arrays.copyOf(cartesianPart.functions, cartesianPart.functions.length + 1);
		result[cartesianPart.functions.length] = multiFieldModuloFunction.moduloFunc;
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public MultipleFieldsModuloPartitioning translate(TIntIntMap fieldMapping) {
		final int[] translatedFields = IPartitioning.translateFields(cartesianPart.fields, fieldMapping);
		final MultipleFieldsModuloFunction translatedMultiFunction = multiFieldModuloFunction.translate(fieldMapping);
		// The cartesian fields must stay sorted with their functions kept aligned. When sorting
		// changes the coordinate order, the dictionary keys must be rewritten. Otherwise the
		// existing dictionary is reused as is.
		final boolean needSortForCartesianFields = !QfsArrays.isSorted(translatedFields);
		final IntIntFunction[] alignedFunctions;
		if (needSortForCartesianFields) {
			alignedFunctions = Arrays.copyOf(cartesianPart.functions, cartesianPart.functions.length);
			PartitioningUtil.sortFieldsAndFunctions(translatedFields, alignedFunctions, 0, translatedFields.length);
		} else {
			alignedFunctions = cartesianPart.functions;
		}
		// The modulo fields are never sorted, because the hash depends on their order.
		final int[] allFields = QfsArrays.concat(translatedFields, translatedMultiFunction.fields);
		final IWritableDictionary<int[]> dictionary;
		if (needSortForCartesianFields) {
			dictionary = PartitioningUtil.translateDictionary(coordinatesToPartitionId, fields, allFields, fieldMapping);
		} else {
			dictionary = coordinatesToPartitionId;
		}
		return new MultipleFieldsModuloPartitioning(
				new CartesianSubPartitioning(translatedFields, alignedFunctions),
				dictionary,
				translatedMultiFunction,
				allFields);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}

		final MultipleFieldsModuloPartitioning that = (MultipleFieldsModuloPartitioning) o;

		if (!Arrays.equals(fields, that.fields)) {
			return false;
		}
		return multiFieldModuloFunction.equals(that.multiFieldModuloFunction);
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + Arrays.hashCode(fields);
		result = 31 * result + multiFieldModuloFunction.hashCode();
		return result;
	}

	@Override
	protected void getHumanStringOfOtherPart(StringBuilder sb, IFieldNameSupplier fieldNameSupplier) {
		sb.append(multiFieldModuloFunction.toHumanString(fieldNameSupplier));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + toHumanString(PositionToStringFieldSupplier.INSTANCE) + "}";
	}

	/**
	 * A function that take several fields as parameter.
	 */
	public static class MultipleFieldsModuloFunction {
		/** All the fields concerned by the modulo */
		protected final int[] fields;
		/** The underlying modulo function. */
		protected final IntIntFunction moduloFunc;

		/**
		 * Constructor
		 *
		 * @param fields
		 *            the array of fields used as modulo input
		 * @param moduloFunc
		 *            the function to apply on inner result
		 */
		public MultipleFieldsModuloFunction(int[] fields, IntIntFunction moduloFunc) {
			// At least two fields are required here as well as in the partitioning, so the
			// function cannot be built on its own with a single field.
			if (fields.length < 2) {
				throw new ConfigurationException("A multiple field modulo function requires at least two fields.",
						"Add more fields to the function or use another function.");
			}
			this.fields = fields;
			this.moduloFunc = moduloFunc;
			final int cardinality = moduloFunc.getCardinality();
			// Accepts only a PartitioningUtil.ModuloFunction, or a function with at most one
			// result that is not the -999 cardinality. For example, a modulo of 4 passes, while a
			// non-modulo function with cardinality 3 is rejected.
			if (cardinality == -999 || !(moduloFunc instanceof PartitioningUtil.ModuloFunction || cardinality <= 1)) {
				throw new ConfigurationException("The underlying function is not a modulo function or it may return an infinite number of result: " + moduloFunc,
						"The function to apply on the group of fields has to be a modulo function.");
			}
		}

		/**
		 * Constructor
		 * 
		 * @param multiFieldModuloFunction
		 *            The multiple field modulo function that will be reused in this object
		 */
		public MultipleFieldsModuloFunction(MultipleFieldsModuloFunction multiFieldModuloFunction) {
			this(
					Arrays.copyOf(multiFieldModuloFunction.fields, multiFieldModuloFunction.fields.length),
					multiFieldModuloFunction.moduloFunc);
		}

		/** @return the partitioning fields */
		public int[] getFields() {
			return fields;
		}

		/** @return the modulo */
		public int getModulo() {
			return moduloFunc.getCardinality();
		}

		/**
		 * Computes the hash code to one intermediate integer. Then, apply the last function on it.
		 * 
		 * @param record
		 *            the record to evaluate
		 * @return the last computed field
		 */
		public int compute(IArrayReader record) {
			final int[] fieldValues = new int[fields.length];

			for (int i = 0; i < fields.length; i++) {
				fieldValues[i] = record.readInt(fields[i]);
			}
			// Math.abs keeps the hash non-negative before the modulo, except for
			// Integer.MIN_VALUE, whose absolute value is still negative in Java.
			int hashcode = PointHashing.hashCode(fieldValues);
			return moduloFunc.compute(Math.abs(hashcode));
		}

		/**
		 * Calculates the intermediate result, then applies on it the modulo function of another field value. This method is used to know to which does a
		 * partition id belongs to for instance.
		 * 
		 * @param other
		 *            another {@link MultipleFieldsModuloFunction}
		 * @param otherOutput
		 *            the value of a field on which we can apply the modulo
		 * @return a new partition id in case of partition id translation
		 */
		public int compute(MultipleFieldsModuloFunction other, int otherOutput) {
			return moduloFunc.compute(other.moduloFunc, otherOutput);
		}

		/**
		 * Works like {@link MultipleFieldsModuloFunction#compute(IArrayReader)} but calculates the matching values for partial records like we encounter when
		 * filtering record values.
		 * 
		 * @param knownFields
		 *            the fields that have known values (sorted by increasing value), next to the indexes are the matching values calculated during the
		 *            evaluation of the condition
		 * @param values
		 *            The value of each field
		 * @return The possible computed field otherwise -1
		 */
		public int computeWithPartialRecords(int[] knownFields, int[] values) {
			// Returns -1, the wildcard, when any modulo field has no known value, because the hash
			// needs every field. Fewer known fields than modulo fields means at least one is
			// surely missing.
			if (fields.length > knownFields.length) {
				return -1;
			}
			final int[] fieldValues = new int[fields.length];
			for (int i = 0; i < fields.length; i++) {
				// The values are placed in this function's field order, not the order of
				// knownFields, so the hash matches the one computed at write time.
				final int indexInKnown = QfsArrays.indexOf(knownFields, fields[i]);
				if (indexInKnown == -1) {
					return -1;
				} else {
					fieldValues[i] = values[indexInKnown];
				}
			}
			int hashcode = PointHashing.hashCode(fieldValues);
			// Must hash exactly as compute(IArrayReader) does, with the same field order and the
			// same Math.abs, or filtering on a partial record would select partitions different
			// from the ones the records were written to.
			return moduloFunc.compute(Math.abs(hashcode));
		}

		/** @return the number of produced values */
		public int getCardinality() {
			return moduloFunc.getCardinality();
		}

		/**
		 * @param other
		 *            the multi field modulo function to compare
		 * @param fieldMapping
		 *            A map to identify which field must be kept and which one must be discarded.
		 * @return true if the provided function can compute the last step of this function from the result of the other one to generate possible sub-partitions
		 *         for a reduced partitioning.
		 */
		public boolean isFunctionOf(MultipleFieldsModuloFunction other, TIntIntMap fieldMapping) {
			if (fields.length != other.fields.length) {
				return false;
			}
			// Check whether input fields match according to the field mapping
			for (int i = 0; i < other.fields.length; i++) {
				// Fields are compared position by position, so the same set in a different order
				// does not count as implied. The hash depends on the order of the values.
				if (fields[i] != fieldMapping.get(other.fields[i])) {
					return false;
				}
			}
			// Only the modulo step is compared. Once the inputs match, the hash is the same, and
			// the result can be derived only if this modulo is a function of the other one.
			return moduloFunc.isFunctionOf(other.moduloFunc);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			final MultipleFieldsModuloFunction that = (MultipleFieldsModuloFunction) o;
			if (!moduloFunc.equals(that.moduloFunc)) {
				return false;
			}
			if (!Arrays.equals(fields, that.fields)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			int result = Arrays.hashCode(fields);
			result = 31 * result + moduloFunc.hashCode();
			return result;
		}

		/**
		 * @param fieldNameSupplier
		 *            a function to retrieve field name from field index
		 * @return human readable string
		 */
		public String toHumanString(final IFieldNameSupplier fieldNameSupplier) {
			return moduloFunc.toHumanString(IntStream.of(fields).mapToObj(fieldNameSupplier).collect(Collectors.toUnmodifiableList()));
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "{" + toHumanString(PositionToStringFieldSupplier.INSTANCE) + "}";
		}

		/**
		 * Translate the fields according to the provided mapping.
		 * 
		 * @param fieldMapping
		 *            [index in translated partitioning] -> [index in this partitioning]
		 * @return a new modulo function
		 */
		public MultipleFieldsModuloFunction translate(TIntIntMap fieldMapping) {
			return new MultipleFieldsModuloFunction(IPartitioning.translateFields(fields, fieldMapping), moduloFunc);
		}
	}

	/**
	 * Checks if a {@link MultipleFieldsModuloPartitioning} is implied by another one.
	 */
	public static class MultipleFieldModuloPartitioningImplicationChecker extends APartitioningImplicationChecker<MultipleFieldsModuloPartitioning> {
		/**
		 * Constructor
		 * 
		 * @param impliedPartitioning
		 *            the {@link MultipleFieldsModuloPartitioning} to consider
		 * @param fieldMapping
		 *            the field mapping indicating which fields must be kept and which must be skipped
		 */
		public MultipleFieldModuloPartitioningImplicationChecker(MultipleFieldsModuloPartitioning impliedPartitioning, TIntIntMap fieldMapping) {
			super(impliedPartitioning, fieldMapping);
		}

		/** {@inheritDoc} */
		@Override
		public Boolean visit(ConstantPartitioning partitioning) {
			// Only another partitioning of this type can imply this one, since no other kind
			// computes the same hash.
			return false;
		}

		/** {@inheritDoc} */
		@Override
		public Boolean visit(SinglePartitioning partitioning) {
			return false;
		}

		/** {@inheritDoc} */
		@Override
		public Boolean visit(CartesianProductPartitioning partitioning) {
			return false;
		}

		/** {@inheritDoc} */
		@Override
		public Boolean visit(HierarchicalPartitioning partitioning) {
			return false;
		}

		/** {@inheritDoc} */
		@Override
		public Boolean visit(MultipleFieldsModuloPartitioning partitioning) {
			// We need to check that partitioning fields match using the table
			if (!impliedPartitioning.cartesianPart.isImpliedBy(partitioning.cartesianPart, fieldMapping)) {
				return false;
			}
			return impliedPartitioning.multiFieldModuloFunction.isFunctionOf(partitioning.multiFieldModuloFunction, fieldMapping);
		}
	}

	/**
	 * Compute partition ids of a {@link MultipleFieldsModuloPartitioning} that is implied by another one.
	 */
	public static class MultipleFieldModuloPartitioningImpliedPartitionRetriever extends AImpliedPartitionRetriever<MultipleFieldsModuloPartitioning> {
		/**
		 * Constructor
		 * 
		 * @param impliedPartitioning
		 *            the {@link MultipleFieldsModuloPartitioning} to consider
		 * @param fieldMapping
		 *            the field mapping indicating which fields must be kept and which must be skipped
		 * @param implyingPartitionId
		 *            The partition id in the provided partitioning
		 */
		public MultipleFieldModuloPartitioningImpliedPartitionRetriever(
				MultipleFieldsModuloPartitioning impliedPartitioning,
				TIntIntMap fieldMapping,
				int implyingPartitionId) {
			super(impliedPartitioning, fieldMapping, implyingPartitionId);
		}

		/** {@inheritDoc} */
		@Override
		public Integer visit(ConstantPartitioning partitioning) {
			// Partitionings that do not hash the same fields cannot determine a single partition
			// id here.
			return throwCannotGetImpliedPartition(partitioning);
		}

		/** {@inheritDoc} */
		@Override
		public Integer visit(SinglePartitioning partitioning) {
			return throwCannotGetImpliedPartition(partitioning);
		}

		/** {@inheritDoc} */
		@Override
		public Integer visit(CartesianProductPartitioning partitioning) {
			return throwCannotGetImpliedPartition(partitioning);
		}

		/**
		 * TODO: support for hierarchical partitionings
		 */
		@Override
		public Integer visit(HierarchicalPartitioning partitioning) {
			return throwCannotGetImpliedPartition(partitioning);
		}

		/** {@inheritDoc} */
		@Override
		public Integer visit(MultipleFieldsModuloPartitioning partitioning) {
			return impliedPartitioning.getPartitionId(partitioning, fieldMapping, implyingPartitionId);
		}
	}

	/**
	 * A partition seeker based on a MultiFieldsPartitioning. Compares the reducedPartitioning to the partitioning to see the impacted folders.
	 */
	public static class MultipleFieldsModuloPartitioningOriginalPartitionSeeker extends AOriginalPartitionRetriever<MultipleFieldsModuloPartitioning> {

		/**
		 * Constructor
		 * 
		 * @param originalPartitioning
		 *            the actual partitioning
		 * @param reducedPartitionId
		 *            the partition id in the reduced partitioning
		 */
		public MultipleFieldsModuloPartitioningOriginalPartitionSeeker(MultipleFieldsModuloPartitioning originalPartitioning, int reducedPartitionId) {
			super(originalPartitioning, reducedPartitionId);
		}

		/** {@inheritDoc} */
		@Override
		public TIntSet visit(ConstantPartitioning partitioning) {
			// A constant reduced partitioning gives no information, so every partition known to
			// the dictionary may be affected.
			return new TIntHashSet(IntStream.range(0, originalPartitioning.coordinatesToPartitionId.size()).toArray());
		}

		/** {@inheritDoc} */
		@Override
		public TIntSet visit(MultipleFieldsModuloPartitioning reducedPartitioning) {
			return originalPartitioning.getPossiblePartitionIds(reducedPartitioning, reducedPartitionId);
		}
	}

	/**
	 * Can compute the GCP between MultipleFieldsModuloPartitioning and other partitioning types.
	 */
	public static class GcpCalculator extends AGreatestCommonPartitioningCalculator<MultipleFieldsModuloPartitioning> {

		/**
		 * Constructor for the GcpCalculator
		 * 
		 * @param partitioning
		 *            the partitioning used as the basis to calculate the gcp with another one
		 * @param targetFields
		 *            the fields of the first table
		 */
		public GcpCalculator(MultipleFieldsModuloPartitioning partitioning, TIntSet targetFields) {
			super(partitioning, targetFields);
		}

		/** {@inheritDoc} */
		@Override
		public IPartitioning visit(SinglePartitioning other) {
			return combine(other, partitioning);
		}

		/** {@inheritDoc} */
		@Override
		public IPartitioning visit(CartesianProductPartitioning other) {
			return combine(other, partitioning.cartesianPart);
		}

		/** {@inheritDoc} */
		@Override
		public IPartitioning visit(MultipleFieldsModuloPartitioning other) {
			// A shortcut applies when the other partitioning is equal and all of its fields exist
			// in the target. Otherwise the result is built from the common parts.
			if (partitioning.equals(other) && targetFields.containsAll(partitioning.getPartitioningFields())) {
				return partitioning;
			}
			// Only the cartesian fields shared by both partitionings can survive into the common
			// partitioning.
			final int[] standaloneFields = intersectFields(partitioning.cartesianPart.fields, other.cartesianPart.fields);
			final MultipleFieldsModuloFunction newMultiFunction = canCombineMultiFieldFunction(other) ? combine(other.multiFieldModuloFunction) : null;
			if (standaloneFields.length == 0 && newMultiFunction == null) {
				return ConstantPartitioning.INSTANCE;
			}
			// The fields are sorted because cartesian sub-partitionings keep their fields in
			// increasing order.
			Arrays.sort(standaloneFields);
			// Retain all standaloneFields of partitioning
			final TIntList fields = new TIntArrayList();
			final List<IntIntFunction> functions = new ArrayList<>();
			retainAndCombineFunctions(standaloneFields, partitioning.cartesianPart, other.cartesianPart, fields, functions);
			if (newMultiFunction != null) {
				return fields.isEmpty()
						? new MultipleFieldsModuloPartitioning(newMultiFunction)
						: new MultipleFieldsModuloPartitioning(
								new CartesianSubPartitioning(fields.toArray(), functions.toArray(new IntIntFunction[0])),
								newMultiFunction);
			} else if (!fields.isEmpty()) {
				// A single remaining field gives a SinglePartitioning. The product form is used
				// only for two or more fields.
				return fields.size() == 1 ? new SinglePartitioning(fields.get(0), functions.get(0))
						: new CartesianProductPartitioning(fields.toArray(), functions.toArray(new IntIntFunction[0]));
			} else {
				return ConstantPartitioning.INSTANCE;
			}
		}

		/** {@inheritDoc} */
		@Override
		public IPartitioning visit(HierarchicalPartitioning other) {
			return combine(partitioning, other);
		}

		/** {@inheritDoc} */
		@Override
		public IPartitioning visit(final AdaptivePartitioning adaptive) {
			return combine(partitioning, adaptive);
		}

		/**
		 * @param other
		 *            the other partitioning
		 * @return true if both functions can be combined.
		 */
		protected boolean canCombineMultiFieldFunction(MultipleFieldsModuloPartitioning other) {
			final int[] thisMultiFields = partitioning.multiFieldModuloFunction.fields;
			final int[] otherMultiFields = other.multiFieldModuloFunction.fields;
			// The function can be combined only when both use the same fields in the same order, since
			// the hash depends on it, and every one of those fields exists in the target.
			return Arrays.equals(thisMultiFields, otherMultiFields) &&
					targetFields.containsAll(thisMultiFields);
		}

		/**
		 * Combine the given function with the current one.
		 * 
		 * @param otherFunction
		 *            the function to combine with the current one.
		 * @return the GCD function.
		 */
		protected MultipleFieldsModuloFunction combine(MultipleFieldsModuloFunction otherFunction) {
			final int thisModulo = partitioning.multiFieldModuloFunction.getCardinality();
			final int otherModulo = otherFunction.getCardinality();
			// When the moduli are equal, the other function is returned as is, including its field
			// order.
			if (thisModulo == otherModulo) {
				return otherFunction;
			}
			// The common partitioning uses the gcd of the two moduli, since both partitions
			// determine the value mod gcd. For example, moduli 6 and 4 give 2, while 6 and 5 give
			// 1, and a gcd of 1 returns null because no split remains. The result keeps this
			// partitioning's field order.
			final int gcdModulo = gcd(thisModulo, otherModulo);
			return gcdModulo == 1
					? null
					: new MultipleFieldsModuloFunction(partitioning.multiFieldModuloFunction.fields, PartitioningUtil.createModuloFunction(gcdModulo));
		}
	}
}
