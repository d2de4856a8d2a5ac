package com.selsaren.store.part;

/**
 * The steps of the description of a node of a hierarchical partitioning.
 * <p>
 * A node either decides on a field ({@link ICanHaveField#withPartitioningOn(String)}), with rules
 * for some values and a default rule for the others, or partitions its records with functions.
 */
public interface IPartitioningNodeDescriptionBuilder {

	/**
	 * The start of a node.
	 *
	 * @param <P> the step returned when the node is complete
	 */
	interface ICanHaveField<P> {

		/**
		 * @param field the field the node decides on
		 * @return the step giving the rules per value
		 */
		ICanHaveSpecialPartitioningRule<P> withPartitioningOn(String field);

		/** @return the next step, the node holding a single partition */
		P withSinglePartition();

		/**
		 * Returns ICanAddSubPartitioning so further fields can be added before end(), whereas
		 * withSinglePartition completes the node at once.
		 */
		ICanAddSubPartitioning<P> withValuePartitioningOn(String onField);

		/**
		 * One modulo over all the fields together when several are given, so the node still gets
		 * modulo partitions and not one per field.
		 */
		ICanAddSubPartitioning<P> withModuloPartitioning(int modulo, String... onFields);

		/**
		 * Same as the varargs form over a single field; note the reversed argument order.
		 */
		ICanAddSubPartitioning<P> withModuloPartitioning(String onField, int modulo);

		/**
		 * @param modulo the number of partitions
		 * @return the next step, the node using a modulo over the key fields not used above
		 */
		P withModuloPartitioningOnAvailableKeyFields(int modulo);
	}

	/**
	 * The rules for some values of the decision field.
	 *
	 * @param <P> the step returned when the node is complete
	 */
	interface ICanHaveSpecialPartitioningRule<P> {

		/**
		 * @param values values of the decision field
		 * @return the start of the child node for these values
		 */
		ICanHaveField<ICanAddSpecialPartitioningRule<P>> forValues(Object... values);
	}

	/**
	 * After a rule: more rules, or the default rule.
	 *
	 * @param <P> the step returned when the node is complete
	 */
	interface ICanAddSpecialPartitioningRule<P> extends ICanHaveSpecialPartitioningRule<P> {

		/** @return the step giving the default rule, for the other values */
		ICanHaveDefaultPartitioning<P> forOthers();
	}

	/**
	 * The partitioning of the records following no rule.
	 *
	 * @param <P> the step returned when the node is complete
	 */
	interface ICanHaveDefaultPartitioning<P> extends ICanAddSubPartitioning<P> {

		/** @return partitions by value of the decision field */
		ICanAddSubPartitioning<P> useValuePartitioning();

		/** @return a modulo on the decision field */
		ICanAddSubPartitioning<P> useModuloPartitioning(int modulo);

		/** @return the decision field gives no partition */
		ICanAddSubPartitioning<P> useConstantPartitioning();

		/** @return the next step, these records being in a single partition */
		P useSinglePartition();
	}

	/**
	 * Adds partitionings on other fields to a node.
	 *
	 * @param <P> the step returned when the node is complete
	 */
	interface ICanAddSubPartitioning<P> {

		/**
		 * Each call returns the same step so that calls chain; only end or
		 * useModuloPartitioningOnAvailableKeyFields completes the node and returns P. Within a
		 * rule, P is the parent's rule list, so rules nest to any depth.
		 */
		ICanAddSubPartitioning<P> useValuePartitioningOn(String onField);

		/**
		 * Field first, then modulo, unlike the varargs overload below.
		 */
		ICanAddSubPartitioning<P> useModuloPartitioning(String onField, int modulo);

		/**
		 * Several fields share one modulo, giving modulo partitions in all.
		 */
		ICanAddSubPartitioning<P> useModuloPartitioning(int modulo, String... onFields);

		/**
		 * @param modulo the number of partitions
		 * @return the next step, with a modulo over the key fields not used above
		 */
		P useModuloPartitioningOnAvailableKeyFields(int modulo);

		/** @return the next step */
		P end();
	}

	/**
	 * All the steps of a node.
	 *
	 * @param <P> the step returned when the node is complete
	 */
	interface IDescriptionBuilder<P> extends ICanHaveField<P>, ICanAddSpecialPartitioningRule<P>, ICanHaveDefaultPartitioning<P> {
	}

}
