/*
 * Holds a flat partitioning description: field names paired by position with partitioning-function
 * descriptions, turned into a runtime partitioning for a given format. The constructor rejects
 * null lists and the case where both lists are empty. toPartitioning builds a single-field
 * partitioning when there is exactly one field and otherwise delegates to a cartesian-product
 * builder. validate checks each field name against the store format, and isUsedForPartitioning
 * matches fields to functions by index, throwing if the two lists differ in size.
 */
package com.selsaren.store.part.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.IPartitioningFormat;
import com.selsaren.store.part.IPartitioningFunctionDescription;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * Default implementation of {@link IPartitioningDescription}
 *
 */
public class PartitioningDescription implements IPartitioningDescription {

	/** List of partitioning functions */
	protected final List<IPartitioningFunctionDescription> functions;

	/** List of partitioning fields */
	protected final List<String> fields;

	/**
	 * Constructor
	 *
	 * @param fields
	 * @param functions
	 */
	public PartitioningDescription(List<String> fields, List<IPartitioningFunctionDescription> functions) {
		super();
		this.fields = Objects.requireNonNull(fields, "no fields provided");
		this.functions = Objects.requireNonNull(functions, "no functions provided");
		// Only the case where both lists are empty is rejected here, pointing callers to the
		// constant description instead.
		if (functions.isEmpty() && fields.isEmpty()) {
			throw new IllegalArgumentException("Rather use " + ConstantPartitioningDescription.class.getSimpleName() +
					" if you don't provide any partitioning fields or functions.");
		}
	}

	@Override
	public List<IPartitioningFunctionDescription> getPartitioningFunctions() {
		// Returns the held list itself, so changes made through it also change this description's
		// equality and hash.
		return this.functions;
	}

	@Override
	public List<String> getPartitioningFields() {
		return this.fields;
	}


	@Override
	public IPartitioning toPartitioning(IPartitioningFormat format, Function<String, ? extends IWritableDictionary<?>> dictionaryManager) {
		// With exactly one field, that field is paired with the function at index 0.
		if (fields.size() == 1) {
			return new SinglePartitioning(
					format.getRecordFieldIndex(this.fields.get(0)),
					functions.get(0).toFunction());
		}
		// Two or more fields are combined by the shared cartesian-product helper, which receives
		// the constructor to build the result.
		return PartitioningUtil.createCartesianPartition(this.fields, this.functions, format, CartesianProductPartitioning::new);
	}

	@Override
	public void validate(IPartitioningFormat.IStorePartitioningFormat format) throws ConfigurationException {
		// A set drops repeats, so a smaller size means a duplicate: [a, b, a] gives a set of 2
		// against a list of 3.
		if (new HashSet<>(fields).size() != fields.size()) {
			throw new ConfigurationException("Store " + format.getStoreName() + ": " +
					"Duplicated fields in provided list " + fields + ".",
					"A partitioning field can only be used once to define the partitioning.");
		}
		for (int i = 0; i < fields.size(); i++) {
			var fieldName = fields.get(i);
			var fieldId = format.getRecordFieldIndex(fieldName);
			// An index of -1 means the format does not know this field name.
			if (fieldId == -1) {
				throw new ConfigurationException("Store " + format.getStoreName() + ": " +
						"Cannot partition on field " + fieldName + ", unknown in " + format.getName(),
						"Use one field from " + format.getAvailableFieldNames() + ".");
			}
			// A field the format knows can still be refused, for example a field without a
			// dictionary.
			if (!format.isValidField(fieldId)) {
				throw new ConfigurationException("Store " + format.getStoreName() + ": " +
						"Cannot partition on field " + fieldName + ", invalid for " + format.getName() +
						". It could be because it is not the key field or the field has no dictionary.",
						"Use one field from " + format.getAvailableFieldNames() + ".");
			}
		}
	}

	@Override
	public boolean isUsedForPartitioning(String fieldName) {
		return isUsedForPartitioning(fieldName, this.fields, this.functions);
	}

	/**
	 * Returns whether the input partitioning field is used to define the provided partitioning.
	 *
	 * @param fieldName             The field to check.
	 * @param partitioningFields    The partitioning fields.
	 * @param partitioningFunctions The partitioning functions.
	 * @return True if the field is used for partitioning, false otherwise.
	 */
	protected boolean isUsedForPartitioning(String fieldName,
			List<String> partitioningFields,
			List<IPartitioningFunctionDescription> partitioningFunctions) {
		// Unequal sizes throw instead of returning false, because fields and functions are matched
		// by index.
		if (partitioningFields.size() != partitioningFunctions.size()) {
			throw new IllegalStateException("The provided list of fields and functions must have the same size.");
		}
		for (int i = 0; i < partitioningFields.size(); i++) {
			if (fieldName.equals(partitioningFields.get(i))
					&& !PartitioningUtil.isConstantFunctionPartitioning(partitioningFunctions.get(i))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public PartitioningDescription clone() {
		// Copies the lists so the clone can be changed on its own; the function descriptions
		// inside are shared.
		return new PartitioningDescription(
				new ArrayList<>(this.fields),
				new ArrayList<>(this.functions));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Compares exact classes, so an instance of a subclass is never equal to an instance of
		// this class.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		PartitioningDescription that = (PartitioningDescription) o;
		if (!Objects.equals(functions, that.functions)) {
			return false;
		}
		return Objects.equals(fields, that.fields);
	}

	@Override
	public int hashCode() {
		int result = functions != null ? functions.hashCode() : 0;
		// Combines both list hashes with the usual factor of 31, matching the two lists compared
		// in equals.
		result = 31 * result + (fields != null ? fields.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + toHumanString() + "}";
	}
}
