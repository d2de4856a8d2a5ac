package com.selsaren.store.part.impl;

import java.util.Arrays;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.part.IFieldNameSupplier;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

/**
 * Base of the partitionings made of a cartesian product of standalone partitionings and of another
 * part. The coordinates of a record are those of the cartesian part, followed by those of the other
 * part; a dictionary gives each combination of coordinates met its partition ID.
 */
public abstract class APartitioningWithCartesianAsSubPartitioning implements IPartitioning {

	private static final long serialVersionUID = 1L;

	/** The cartesian part */
	protected final CartesianSubPartitioning cartesianPart;

	/** Gives each combination of coordinates its partition ID */
	protected final IWritableDictionary<int[]> coordinatesToPartitionId;

	protected APartitioningWithCartesianAsSubPartitioning(CartesianSubPartitioning cartesianPart, IWritableDictionary<int[]> coordinatesToPartitionId) {
		this.cartesianPart = cartesianPart;
		this.coordinatesToPartitionId = coordinatesToPartitionId;
	}

	/**
	 * @param coordinatesLength the number of coordinates of a partition
	 * @return an empty dictionary of coordinates
	 */
	protected static IWritableDictionary<int[]> createDefaultDictionary(int coordinatesLength) {
		return new IntegerArrayDictionary();
	}

	protected static int[] createCoordinatesArray(int value, int length) {
		final int[] coordinates = new int[length];
		// createCoordinatesArray(-1, 3) gives [-1, -1, -1], an array of wildcards only.
		Arrays.fill(coordinates, value);
		return coordinates;
	}

	/** @return the cardinality of the part that is not the cartesian one, negative when unbounded */
	protected abstract int calculateCardinalityOfOtherPart();

	/** @return a coordinates array for a record */
	protected abstract int[] prepareCoordinatesArray();

	/** @return a coordinates array only holding wildcards */
	protected abstract int[] prepareCoordinatesArrayWithWildCard();

	/** Writes the coordinates of the other part of the record */
	protected abstract void calculateCoordinatesOnOtherPart(IArrayReader record, int[] coordinates);

	/**
	 * @return whether the other part implies the fields of a cartesian partitioning that the
	 *         cartesian part did not match
	 */
	protected abstract boolean canOtherPartImplyCartesianPartitioning(int[] otherFields, IntIntFunction[] otherFunctions, TIntIntMap fieldMapping,
			TIntSet matchedPartitioningFields);

	protected abstract boolean canSkipPartitionOnOtherPart(int[] fields);

	protected abstract boolean isPartitionedByValueOnOtherPart(int field);

	/** @return the partitions matching the coordinates, completed by the other part */
	protected abstract TIntSet getPartitionIdsForPartialRecord(int[] fields, int[] values, int[] coordinatesWithWildcard);

	protected abstract void getHumanStringOfOtherPart(StringBuilder sb, IFieldNameSupplier fieldNameSupplier);

	/**
	 * @param partitionId a partition ID
	 * @return the coordinates of the partition, one per partitioning field
	 */
	public abstract int[] getPartitionCoordinates(int partitionId);

	public CartesianSubPartitioning getCartesianPart() {
		return cartesianPart;
	}

	@Override
	public int getPartitionId(IArrayReader record) {
		// The cartesian part fills the first slots and the other part the rest. Matching compares
		// slots by position, so this order must stay the same everywhere.
		final int[] coordinates = prepareCoordinatesArray();
		cartesianPart.calculateCoordinates(record, coordinates);
		calculateCoordinatesOnOtherPart(record, coordinates);
		return getOrMapPartitionId(coordinates);
	}

	/**
	 * @param coordinates the coordinates of a partition
	 * @return its partition ID, given on first use
	 */
	protected int getOrMapPartitionId(int[] coordinates) {
		// The lookup runs without the lock; only mapping a new combination takes it.
		final int position = coordinatesToPartitionId.getPosition(coordinates);
		if (position >= 0) {
			// A non-negative position means the combination already has its partition ID.
			return position;
		}
		synchronized (coordinatesToPartitionId) {
			return coordinatesToPartitionId.map(coordinates);
		}
	}

	/**
	 * @param partitionId a partition ID already given
	 * @return the coordinates of that partition
	 */
	protected int[] getPartitionCoordinatesKnowingPartitionId(int partitionId) {
		// The partition ID must already have been given; IDs are positions in the dictionary.
		return coordinatesToPartitionId.read(partitionId);
	}

	/**
	 * @param coordinatesWithWildcard coordinates where -1 matches any value
	 * @return the IDs of the partitions already given whose coordinates match
	 */
	protected TIntSet getMatchedPartitionIds(int[] coordinatesWithWildcard) {
		final TIntSet result = new TIntHashSet();
		// The size is read once, so partitions mapped while the loop runs are not reported.
		final int size = coordinatesToPartitionId.size();
		for (int partitionId = 0; partitionId < size; partitionId++) {
			final int[] coordinates = coordinatesToPartitionId.read(partitionId);
			boolean matches = true;
			for (int i = 0; i < coordinatesWithWildcard.length && matches; i++) {
				// A -1 slot matches any coordinate, so an array of wildcards only matches every
				// partition given so far.
				matches = coordinatesWithWildcard[i] == -1 || coordinatesWithWildcard[i] == coordinates[i];
			}
			if (matches) {
				result.add(partitionId);
			}
		}
		return result;
	}

	/**
	 * @param otherFields the fields of a cartesian partitioning
	 * @param otherFunctions its functions
	 * @param fieldMapping maps the fields of this partitioning to the fields of the other one
	 * @return whether this partitioning implies the cartesian partitioning
	 */
	public boolean impliesCartesianPartitioning(int[] otherFields, IntIntFunction[] otherFunctions, TIntIntMap fieldMapping) {
		final TIntSet matched = new TIntHashSet();
		for (int i = 0; i < cartesianPart.fields.length; i++) {
			// Here fieldMapping maps this partitioning's fields to the other's. Unmapped fields
			// are skipped and left to the other part.
			if (fieldMapping.containsKey(cartesianPart.fields[i])) {
				final int otherField = fieldMapping.get(cartesianPart.fields[i]);
				final int index = QfsArrays.indexOf(otherFields, otherField);
				// The other function must be computable from this one's output for the field to
				// count as matched.
				if (index != -1 && otherFunctions[index].isFunctionOf(cartesianPart.functions[i])) {
					matched.add(otherField);
				}
			}
		}
		return canOtherPartImplyCartesianPartitioning(otherFields, otherFunctions, fieldMapping, matched);
	}

	@Override
	public int getCardinality() {
		final int cartesianCardinality = cartesianPart.getStandaloneCardinality();
		final int otherCardinality = calculateCardinalityOfOtherPart();
		// Both cardinalities must be positive: 4 and 3 give 12. A non-positive one on either side
		// makes the whole -1.
		return cartesianCardinality > 0 && otherCardinality > 0 ? cartesianCardinality * otherCardinality : -1;
	}

	/**
	 * With an unbounded cardinality, the highest partition ID given so far.
	 */
	@Override
	public int getMaxPartitionId() {
		final int cardinality = getCardinality();
		// With no partition given yet and an unbounded cardinality, this is -1.
		return cardinality > 0 ? cardinality - 1 : coordinatesToPartitionId.size() - 1;
	}

	@Override
	public boolean canSkipPartitions(int[] fields) {
		// Partitions can be skipped as soon as either part knows one of the fields.
		return cartesianPart.canSkipPartitionsOnStandalonePart(fields) || canSkipPartitionOnOtherPart(fields);
	}

	@Override
	public TIntSet getPossiblePartitionIds(int[] fields, int[] values) {
		final int[] coordinatesWithWildcard = prepareCoordinatesArrayWithWildCard();
		// The cartesian part overwrites its own wildcard slots for the known fields; the other
		// part completes the rest.
		cartesianPart.calculateCoordinatesForPartialRecord(fields, values, coordinatesWithWildcard);
		return getPartitionIdsForPartialRecord(fields, values, coordinatesWithWildcard);
	}

	@Override
	public boolean isPartitionedByValue(int field) {
		return cartesianPart.checkFieldPartitionedByValue(field) || isPartitionedByValueOnOtherPart(field);
	}

	@Override
	public String toHumanString(IFieldNameSupplier fieldNameSupplier) {
		final StringBuilder sb = new StringBuilder();
		// The " x " separator is only written when a cartesian part precedes the other part.
		if (cartesianPart.fields.length > 0) {
			cartesianPart.toHumanString(sb, fieldNameSupplier);
			sb.append(" x ");
		}
		getHumanStringOfOtherPart(sb, fieldNameSupplier);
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
	public int hashCode() {
		// Uses only the cartesian part, like equals, so equal objects get equal hash codes.
		return cartesianPart.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return cartesianPart.equals(((APartitioningWithCartesianAsSubPartitioning) obj).cartesianPart);
	}

	/**
	 * The cartesian part of such a partitioning; it gives no partition ID by itself.
	 */
	public static class CartesianSubPartitioning extends APartitioningWithMultipleStandalonePartitionings {

		private static final long serialVersionUID = 1L;

		/** The cartesian part without any field */
		public static final CartesianSubPartitioning EMPTY_INSTANCE = new CartesianSubPartitioning(new int[0], new IntIntFunction[0]);

		public CartesianSubPartitioning(int[] fields, IntIntFunction[] functions) {
			super(fields, functions);
		}
	}

}
