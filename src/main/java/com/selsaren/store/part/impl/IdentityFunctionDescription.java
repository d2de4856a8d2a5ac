/*
 * Describes the identity partitioning function through one shared instance: toFunction hands back
 * the shared identity function from PartitioningUtil, and clone returns that same instance rather
 * than a copy.
 */
package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioningFunctionDescription;
import com.selsaren.store.part.IntIntFunction;

import java.util.Collection;
import java.util.Objects;

/**
 * Description of {@link PartitioningUtil.IdentityFunction}.
 */
public class IdentityFunctionDescription implements IPartitioningFunctionDescription {
	public static final IdentityFunctionDescription INSTANCE = new IdentityFunctionDescription();

	public static final String FUNCTION_NAME = "value";

	/**
	 * Private, so INSTANCE is the only object of this class.
	 */
	private IdentityFunctionDescription() {
		// Nothing to do
	}

	@Override
	public IntIntFunction toFunction() {
		return PartitioningUtil.IdentityFunction.INSTANCE;
	}

	@Override
	public IPartitioningFunctionDescription clone() {
		return INSTANCE;
	}

	@Override
	public String toHumanString(Collection<String> fields) {
		// For fields a and b this yields "value(a, b)"; an empty collection gives "value()".
		return FUNCTION_NAME + "(" + String.join(", ", fields) + ")";
	}

	@Override
	public String toString() {
		return FUNCTION_NAME;
	}

	@Override
	public boolean equals(Object obj) {
		return Objects.equals(obj, INSTANCE);
	}
}
