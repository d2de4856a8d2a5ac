package com.selsaren.store.part;

import java.io.Serializable;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.ConfigurationException;

/**
 * Describes a partitioning by field names; {@link #toPartitioning} builds the
 * {@link IPartitioning} it describes for a given format.
 */
public interface IPartitioningDescription extends Serializable, Cloneable {

	/** @return the partitioning functions, one per partitioning field */
	List<IPartitioningFunctionDescription> getPartitioningFunctions();

	/** @return the names of the partitioning fields */
	List<String> getPartitioningFields();

	/**
	 * @param format resolves the field names
	 * @param dictionaryManager gives the dictionary of a field
	 * @return the partitioning described
	 */
	IPartitioning toPartitioning(IPartitioningFormat format, Function<String, ? extends IWritableDictionary<?>> dictionaryManager);

	/**
	 * @param format the format of the partitioned store
	 * @throws ConfigurationException when the description cannot apply to that store
	 */
	void validate(IPartitioningFormat.IStorePartitioningFormat format) throws ConfigurationException;

	/**
	 * @param fieldName a field name
	 * @return whether the field decides the partition of some records
	 */
	boolean isUsedForPartitioning(String fieldName);

	/**
	 * Declared here so clone is public, returns the interface type and throws no
	 * CloneNotSupportedException.
	 */
	IPartitioningDescription clone();

	/** @return a readable description, such as {@code hash4(id) | value(date)} */
	default String toHumanString() {
		final List<String> fields = getPartitioningFields();
		final List<IPartitioningFunctionDescription> functions = getPartitioningFunctions();
		// Function i applies to field i alone, so both lists must have the same order and size:
		// hash4 and value over id and date give "hash4(id) | value(date)". No fields give an empty
		// string, and fewer functions than fields throws IndexOutOfBoundsException.
		return IntStream.range(0, fields.size())
				.mapToObj(i -> functions.get(i).toHumanString(List.of(fields.get(i))))
				.collect(Collectors.joining(" | "));
	}

}
