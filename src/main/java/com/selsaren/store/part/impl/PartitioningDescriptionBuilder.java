package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.IPartitioningFunctionDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder used to create a {@link PartitioningDescription} in a more flexible way.
 *
 */
public class PartitioningDescriptionBuilder {

	/** List of partitioning functions */
	protected final List<IPartitioningFunctionDescription> functions;

	/** List of partitioning fields */
	protected final List<String> fields;

	/**
	 * Constructor
	 *
	 */
	public PartitioningDescriptionBuilder() {
		this.fields = new ArrayList<>();
		this.functions = new ArrayList<>();
	}

	/**
	 * Add a subpartitioning to this partitioning.
	 *
	 * @param field
	 * @param function
	 * @return this builder.
	 */
	public PartitioningDescriptionBuilder addSubPartitioning(
			String field,
			IPartitioningFunctionDescription function) {
		// Fields and functions are added in pairs so the same index links each field to its
		// function.
		this.fields.add(field);
		this.functions.add(function);

		return this;
	}

	/**
	 * Build this partitioning.
	 *
	 * @return a sub-class of partitioning.
	 */
	public IPartitioningDescription build() {
		// without any field, the partitioning is constant
		return fields.isEmpty()
				? ConstantPartitioningDescription.INSTANCE
				: new PartitioningDescription(fields, functions);
	}


	/**
	 * @return the list of added functions.
	 */
	protected List<IPartitioningFunctionDescription> getPartitioningFunctions() {
		// This gives the live list, not a copy, so changes by callers change the builder.
		return functions;
	}

	/**
	 *
	 * @return The list of fields of this partitioning.
	 */
	protected List<String> getPartitioningFields() {
		// This gives the live list, not a copy, like the functions getter.
		return fields;
	}

}
