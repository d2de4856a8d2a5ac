/*
 * Describes the constant partitioning function as a singleton. toFunction returns the shared
 * ConstantFunction instance, clone returns INSTANCE itself, and readResolve replaces any
 * deserialized copy with INSTANCE.
 */
package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioningFunctionDescription;
import com.selsaren.store.part.IntIntFunction;

import java.util.Collection;

/**
 * Describes the {@link PartitioningUtil.ConstantFunction}, giving a single partition.
 */
public class ConstantFunctionDescription implements IPartitioningFunctionDescription {
	private static final long serialVersionUID = 1L;

	public static final ConstantFunctionDescription INSTANCE = new ConstantFunctionDescription();

	public static final String FUNCTION_NAME = PartitioningUtil.ConstantFunction.FUNCTION_NAME;

	private ConstantFunctionDescription() {
		// Singleton
	}

	@Override
	public IntIntFunction toFunction() {
		return PartitioningUtil.ConstantFunction.INSTANCE;
	}

	/**
	 * The description holds no state, so returning the same instance is enough.
	 */
	@Override
	public IPartitioningFunctionDescription clone() {
		return INSTANCE;
	}

	@Override
	public String toHumanString(Collection<String> fields) {
		// The field names are ignored; the output is always the bare function name.
		return FUNCTION_NAME;
	}

	@Override
	public String toString() {
		return FUNCTION_NAME;
	}

	/** The single instance stands for the constant function, also after deserialization. */
	private Object readResolve() {
		return INSTANCE;
	}
}
