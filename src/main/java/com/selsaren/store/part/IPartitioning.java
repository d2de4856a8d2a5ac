package com.selsaren.store.part;

import java.io.Serializable;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.store.part.impl.APartitioningVisitorFactory;
import com.selsaren.util.IIntIntMultiMap;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

/**
 * Splits the records of a store into partitions, from the values of some of their fields.
 * <p>
 * The partitioning fields are record field indexes; a partition ID is an {@code int} between 0 and
 * {@link #getMaxPartitionId()}.
 */
public interface IPartitioning extends Serializable, IMemoryMonitored {

	/**
	 * @param record a record of the partitioned store
	 * @return the ID of the partition the record belongs to
	 */
	int getPartitionId(IArrayReader record);

	/**
	 * Returns the partition of this partitioning that holds every record of a partition of another
	 * partitioning that implies this one.
	 *
	 * @param other the implying partitioning
	 * @param fieldMapping maps the fields of {@code other} to the fields of this partitioning
	 * @param otherPartitionId a partition ID of {@code other}
	 * @return the partition ID in this partitioning
	 */
	default int getPartitionId(IPartitioning other, TIntIntMap fieldMapping, int otherPartitionId) {
		// Dispatches on both types: accept on this gives a visitor for this partitioning's type,
		// and other.accept then selects the code for other's type. Swapping the two calls would
		// make other the implied side.
		return other.accept(accept(new APartitioningVisitorFactory.ImpliedPartitionRetrieverFactory(fieldMapping, otherPartitionId)));
	}

	/**
	 * Returns the partitions of this partitioning whose records can fall into a partition of one of
	 * its reduced partitionings.
	 *
	 * @param reducedPartitioning a partitioning created by {@link #createReducedPartitioning(int[])}
	 * @param reducedPartitionId a partition ID of the reduced partitioning
	 * @return the partition IDs of this partitioning
	 */
	default TIntSet getOriginalPartitionIds(IPartitioning reducedPartitioning, int reducedPartitionId) {
		// Same double dispatch as getPartitionId: this is the original side, and the reduced
		// partitioning is visited second.
		return reducedPartitioning.accept(accept(new APartitioningVisitorFactory.OriginalPartitionRetrieverFactory(reducedPartitionId)));
	}

	/**
	 * @param other another partitioning
	 * @param fieldMapping maps the fields of {@code other} to the fields of this partitioning
	 * @return whether each partition of {@code other} falls into a single partition of this one
	 */
	default boolean isImpliedBy(IPartitioning other, TIntIntMap fieldMapping) {
		// The answer depends on both partitioning types, so it is decided through both accept
		// calls, with this as the implied side.
		return other.accept(accept(new APartitioningVisitorFactory.PartitioningImplicationCheckerFactory(fieldMapping)));
	}

	/** @return the highest partition ID of this partitioning */
	int getMaxPartitionId();

	/** @return the number of partitions, negative when it is not bounded */
	int getCardinality();

	/** @return the sorted indexes of the fields deciding the partition */
	int[] getPartitioningFields();

	/**
	 * Double dispatch over the partitioning types.
	 *
	 * @param visitor the visitor
	 * @return what the visitor returns for this partitioning
	 */
	<T> T accept(IPartitioningVisitor<T> visitor);

	/**
	 * @param fields fields whose values are known
	 * @return whether knowing the values of these fields excludes some partitions
	 */
	boolean canSkipPartitions(int[] fields);

	/**
	 * @param fields fields whose values are known
	 * @param values the values of these fields
	 * @return the partitions that can hold records with these values
	 */
	TIntSet getPossiblePartitionIds(int[] fields, int[] values);

	/**
	 * @param field a field index
	 * @return whether each partition holds a single value of this field
	 */
	boolean isPartitionedByValue(int field);

	/**
	 * @param partitionId a partition ID
	 * @return the value of each field partitioned by value within this partition
	 */
	TIntIntMap getPartitionedByValueMap(int partitionId);

	/**
	 * @param fields the fields kept
	 * @return the fields on which a reduced partitioning can be built, or {@code null}
	 */
	int[] canBeReduced(int[] fields);

	/**
	 * @param selectedFields the fields kept
	 * @return the partitioning that only uses the selected fields
	 */
	IPartitioning createReducedPartitioning(int[] selectedFields);

	/**
	 * @param fieldMapping maps the fields of this partitioning to other field indexes
	 * @return the same partitioning over the mapped fields
	 */
	IPartitioning translate(TIntIntMap fieldMapping);

	/**
	 * @param fieldNameSupplier gives the name of a field from its index
	 * @return a readable description of this partitioning
	 */
	String toHumanString(IFieldNameSupplier fieldNameSupplier);

	/**
	 * @param fields field indexes
	 * @param fieldMapping the mapping of the indexes
	 * @return the mapped indexes, in the same order
	 */
	static int[] translateFields(int[] fields, TIntIntMap fieldMapping) {
		// The order is kept and the result is not sorted again, so sorted input can come out
		// unsorted; a field missing from the mapping gets the map's no-entry value.
		final int[] result = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
			result[i] = fieldMapping.get(fields[i]);
		}
		return result;
	}

	/**
	 * A partitioning made of several sub-partitionings, whose partitions do not all use the same
	 * functions.
	 */
	interface IPartitioningWithMultipleSubPartitionings extends IPartitioning {

		/**
		 * @param partitionId a partition ID
		 * @return the fields partitioned by value within this partition
		 */
		default TIntList getPartitionedByValueFields(int partitionId) {
			// The fields come in the map's key order, which need not be sorted.
			return new TIntArrayList(getPartitionedByValueMap(partitionId).keys());
		}

		/**
		 * @param removeCondition values to remove, per field
		 * @return whether the records matching the condition fill whole partitions; {@code false}
		 *         when it cannot be told
		 */
		default boolean canDropPartition(IIntIntMultiMap<TIntList> removeCondition) {
			// By default the answer is "cannot tell"; only implementations that can prove whole
			// partitions match should return true.
			return false;
		}

		/**
		 * @param partitionId a partition ID
		 * @return the coordinates of the partition, one per partitioning field
		 */
		int[] getPartitionCoordinates(int partitionId);
	}

}
