package com.selsaren.store.part.impl;

import java.util.Arrays;

import com.selsaren.store.part.IPartitioningDescription;

/**
 * Builds a {@link MultipleFieldsModuloPartitioningDescription}: the sub-partitionings added are its
 * standalone partitionings.
 */
public class MultipleFieldsModuloPartitioningDescriptionBuilder extends PartitioningDescriptionBuilder {

	/** The modulo over several fields */
	protected final MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription multiFieldFunction;

	public MultipleFieldsModuloPartitioningDescriptionBuilder(String[] onFields, int modulo) {
		super();
		// Arrays.asList gives a fixed-size list backed by onFields, so later writes to that array
		// show through.
		this.multiFieldFunction = new MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription(Arrays.asList(onFields), modulo);
	}

	/**
	 * Keeps the sub-partitionings of the given builder as standalone partitionings.
	 */
	public MultipleFieldsModuloPartitioningDescriptionBuilder(PartitioningDescriptionBuilder srcDesc, String[] onFields, int modulo) {
		this(onFields, modulo);
		// The source's fields and functions are added in their order, and both lists must keep the
		// same length.
		this.fields.addAll(srcDesc.getPartitioningFields());
		this.functions.addAll(srcDesc.getPartitioningFunctions());
	}

	@Override
	public IPartitioningDescription build() {
		return new MultipleFieldsModuloPartitioningDescription(fields, functions, multiFieldFunction);
	}

}
