/*
 * Describes a modulo partitioning function by its modulus, which the constructor checks before
 * storing. toFunction builds the runtime function through PartitioningUtil, and the modulus alone
 * drives equality, hashing, cloning and the printed name.
 */
package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioningFunctionDescription;
import com.selsaren.store.part.IntIntFunction;

import java.util.Collection;

public class ModuloFunctionDescription implements IPartitioningFunctionDescription {
	public static final String FUNCTION_NAME = "hash";

	protected final int modulo;

	public ModuloFunctionDescription(int modulo) {
		validate(modulo);
		this.modulo = modulo;
	}

	/**
	 * Static so the modulus can be checked without building a description; 0, 1 and negatives all
	 * throw IllegalArgumentException.
	 */
	public static void validate(int modulo) throws IllegalArgumentException {
		if (modulo < 2) {
			throw new IllegalArgumentException("You are not allowed to create a modulo " + modulo + " function.");
		}
	}

	@Override
	public IntIntFunction toFunction() {
		return PartitioningUtil.createModuloFunction(modulo);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Compares exact classes, so a subclass with the same modulus is not equal.
		if (o == null || getClass() != o.getClass())
			return false;
		ModuloFunctionDescription that = (ModuloFunctionDescription) o;
		return modulo == that.modulo;
	}

	@Override
	public int hashCode() {
		// The modulus itself serves as hash, matching equals, which compares only the modulus.
		return modulo;
	}

	@Override
	public IPartitioningFunctionDescription clone() {
		return new ModuloFunctionDescription(modulo);
	}

	@Override
	public String toHumanString(Collection<String> fields) {
		// With modulo 4 and fields a, b this yields "hash4(a, b)".
		return toString() + "(" + String.join(", ", fields) + ")";
	}

	@Override
	public String toString() {
		return FUNCTION_NAME + modulo;
	}
}
