package com.selsaren.store.part;

/**
 * A builder step where the partitioning of a store can be described.
 *
 * @param <R> the builder step returned once the partitioning is described
 */
public interface ICanPartition<R> {

	/**
	 * @param desc a partitioning in its text form, such as {@code hash4(id)|value(date)}
	 * @return the next step
	 */
	R withPartitioning(String desc);

	/**
	 * Adds a partitioning by value of a field.
	 *
	 * @param onField the field
	 * @return the next step
	 */
	R withValuePartitioningOn(String onField);

	/**
	 * Adds a modulo partitioning over one field, or over several fields together.
	 *
	 * @param modulo the number of partitions
	 * @param onFields the fields
	 * @return the next step
	 */
	R withModuloPartitioning(int modulo, String... onFields);

	/**
	 * Adds a modulo partitioning over one field.
	 *
	 * @param field the field
	 * @param modulo the number of partitions
	 * @return the next step
	 */
	R withModuloPartitioning(String field, int modulo);

	/**
	 * Starts a hierarchical partitioning, deciding on the values of a field.
	 *
	 * @param field the decision field
	 * @return the step giving the rules per value
	 */
	IPartitioningNodeDescriptionBuilder.ICanHaveSpecialPartitioningRule<R> withPartitioningOn(String field);

}
