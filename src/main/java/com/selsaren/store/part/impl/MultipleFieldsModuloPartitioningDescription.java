package com.selsaren.store.part.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningFormat;
import com.selsaren.store.part.IPartitioningFunctionDescription;

/**
 * Describes a {@link MultipleFieldsModuloPartitioning}: standalone partitionings, each on its own
 * field, and one modulo over several fields together.
 * <p>
 * The partitioning fields are the standalone fields followed by the fields of the multiple fields
 * modulo; the functions are those of the standalone fields.
 */
public class MultipleFieldsModuloPartitioningDescription extends PartitioningDescription {

	private static final long serialVersionUID = 1L;

	/** The modulo over several fields */
	protected final MultipleFieldsModuloFunctionDescription multiFieldFunction;

	public MultipleFieldsModuloPartitioningDescription(List<String> standaloneFields, List<IPartitioningFunctionDescription> standaloneFunctions,
			MultipleFieldsModuloFunctionDescription multiFieldFunction) {
		// Fields are the standalone fields followed by the multi-field fields, while functions
		// cover the standalone fields only. So fields.size() is greater than functions.size()
		// whenever the modulo has fields.
		super(concat(standaloneFields, multiFieldFunction.fields), standaloneFunctions);
		this.multiFieldFunction = multiFieldFunction;
	}

	private static List<String> concat(List<String> standaloneFields, List<String> multiFields) {
		final List<String> all = new ArrayList<>(standaloneFields);
		all.addAll(multiFields);
		return all;
	}

	public MultipleFieldsModuloFunctionDescription getMultiFieldFunction() {
		return multiFieldFunction;
	}

	/** @return the fields of the standalone partitionings */
	public List<String> getStandaloneFields() {
		// This relies on the order set in the constructor. For example, standalone [a] with modulo
		// fields [b, c] gives fields [a, b, c] and returns [a]. The sub-list is a view backed by
		// fields.
		return fields.subList(0, functions.size());
	}

	/** @return the functions of the standalone partitionings */
	public List<IPartitioningFunctionDescription> getStandaloneFunctions() {
		// Returns the list held by this description, not a copy.
		return functions;
	}

	@Override
	public IPartitioning toPartitioning(IPartitioningFormat format, Function<String, ? extends IWritableDictionary<?>> dictionaryManager) {
		final APartitioningWithCartesianAsSubPartitioning.CartesianSubPartitioning cartesianPart = PartitioningUtil.createCartesianPartition(
				getStandaloneFields(), functions, format, APartitioningWithCartesianAsSubPartitioning.CartesianSubPartitioning::new);
		return new MultipleFieldsModuloPartitioning(cartesianPart, multiFieldFunction.toFunction(format));
	}

	@Override
	public boolean isUsedForPartitioning(String fieldName) {
		// A field of the multi-field modulo always counts. A standalone field counts according to
		// its own function.
		return multiFieldFunction.fields.contains(fieldName) || isUsedForPartitioning(fieldName, getStandaloneFields(), functions);
	}

	@Override
	public String toHumanString() {
		final List<String> standaloneFields = getStandaloneFields();
		return IntStream.range(0, standaloneFields.size())
				.mapToObj(i -> functions.get(i).toHumanString(standaloneFields.get(i)) + " | ")
				.collect(Collectors.joining()) + multiFieldFunction.toHumanString();
	}

	@Override
	public MultipleFieldsModuloPartitioningDescription clone() {
		// The standalone fields view is copied so that the clone is not backed by this
		// description's list.
		return new MultipleFieldsModuloPartitioningDescription(new ArrayList<>(getStandaloneFields()),
				functions.stream().map(IPartitioningFunctionDescription::clone).collect(Collectors.toList()), multiFieldFunction.clone());
	}

	@Override
	public boolean equals(Object o) {
		// super.equals must reject objects of another class before this cast runs.
		return super.equals(o) && multiFieldFunction.equals(((MultipleFieldsModuloPartitioningDescription) o).multiFieldFunction);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + multiFieldFunction.hashCode();
	}

	/**
	 * Describes a modulo over the values of several fields together.
	 */
	public static class MultipleFieldsModuloFunctionDescription implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The fields the modulo applies to */
		protected final List<String> fields;

		/** The modulo */
		protected final int modulo;

		public MultipleFieldsModuloFunctionDescription(List<String> fields, int modulo) {
			ModuloFunctionDescription.validate(modulo);
			// The list is stored as given, so later changes to it change this description.
			this.fields = fields;
			this.modulo = modulo;
		}

		public List<String> getFields() {
			return fields;
		}

		/** @return the number of partitions of the modulo */
		public int getCardinality() {
			// The number of partitions is the modulo itself.
			return modulo;
		}

		/**
		 * @param format resolves the field names
		 * @return the function over the sorted field indexes
		 */
		public MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction toFunction(IPartitioningFormat format) {
			final int[] fieldIndexes = fields.stream().mapToInt(format::getRecordFieldIndex).toArray();
			// Sorted so that the order in which fields are listed does not change the function.
			// For example, fields resolving to 5 and 2 give [2, 5]. equals still compares field
			// order, so [a, b] and [b, a] are unequal.
			Arrays.sort(fieldIndexes);
			return new MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction(fieldIndexes, PartitioningUtil.createModuloFunction(modulo));
		}

		/** @return for instance {@code hash4(a, b)} */
		public String toHumanString() {
			// For example, fields [a, b] with modulo 4 give the form shown above.
			return ModuloFunctionDescription.FUNCTION_NAME + modulo + "(" + String.join(", ", fields) + ")";
		}

		@Override
		public MultipleFieldsModuloFunctionDescription clone() {
			return new MultipleFieldsModuloFunctionDescription(new ArrayList<>(fields), modulo);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			final MultipleFieldsModuloFunctionDescription that = (MultipleFieldsModuloFunctionDescription) o;
			return modulo == that.modulo && fields.equals(that.fields);
		}

		@Override
		public int hashCode() {
			return Objects.hash(fields, modulo);
		}

		@Override
		public String toString() {
			return toHumanString();
		}
	}

}
