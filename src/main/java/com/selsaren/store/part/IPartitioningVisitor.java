package com.selsaren.store.part;

import com.selsaren.store.part.impl.AdaptivePartitioning;
import com.selsaren.store.part.impl.CartesianProductPartitioning;
import com.selsaren.store.part.impl.ConstantPartitioning;
import com.selsaren.store.part.impl.HierarchicalPartitioning;
import com.selsaren.store.part.impl.MultipleFieldsModuloPartitioning;
import com.selsaren.store.part.impl.SinglePartitioning;

/**
 * Visitor over the {@link IPartitioning} types.
 *
 * @param <T> the result of a visit
 */
public interface IPartitioningVisitor<T> {

	/**
	 * AdaptivePartitioning extends CartesianProductPartitioning but has its own overload, chosen
	 * by the static type in accept. Code handling cartesian partitionings must also implement this
	 * one.
	 */
	T visit(ConstantPartitioning partitioning);

	T visit(SinglePartitioning partitioning);

	T visit(CartesianProductPartitioning partitioning);

	T visit(HierarchicalPartitioning partitioning);

	T visit(MultipleFieldsModuloPartitioning partitioning);

	T visit(AdaptivePartitioning partitioning);

	/**
	 * @param partitioning a partitioning of another type
	 * @return the result of the visit
	 */
	T visitOthers(IPartitioning partitioning);

}
