package com.ixdaro.partition.test.impl;

import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.IPartitioningFunctionDescription;
import com.selsaren.store.part.IPartitioningVisitor;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.store.part.impl.AdaptivePartitioning;
import com.selsaren.store.part.impl.CartesianProductPartitioning;
import com.selsaren.store.part.impl.ConstantPartitioning;
import com.selsaren.store.part.impl.HierarchicalPartitioning;
import com.selsaren.store.part.impl.MultipleFieldsModuloPartitioning;
import com.selsaren.store.part.impl.MultipleFieldsModuloPartitioningDescription;
import com.selsaren.store.part.impl.SinglePartitioning;
import com.selsaren.util.impl.QfsArrays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * {@link IPartitioningVisitor} for identifying if a {@link
 * IPartitioningDescription} has the same
 * partitioning functions as an {@link IPartitioning}. The match is performed on the basis of the
 * field names and {@link IPartitioningFunctionDescription} associated to the
 * {@code description}.
 * <p>
 * The visiting methods work with the description and compare it with the partitioning passed as a
 * parameter, using a map from field name to field index.
 */
public class PartitioningChecker implements IPartitioningVisitor<Boolean> {

	/** Description of the expected partitioning function to match */
	private final IPartitioningDescription description;

	/** Map from partitioning field name to field index */
	private final Map<String, Integer> fieldIdxs;

	/**
	 * Constructor where the partitioning field names are the field indexes
	 *
	 * @param expectedPartitioning Description of the expected partitioning
	 */
	public PartitioningChecker(IPartitioningDescription expectedPartitioning) {
		// Each field name must parse as an int, so "0" maps to 0; any other name throws
		// NumberFormatException here, before the checker exists.
		this(expectedPartitioning, expectedPartitioning.getPartitioningFields().stream().collect(Collectors.toMap(Function.identity(), Integer::parseInt)));
	}

	/**
	 * Constructor with an explicit mapping of field names to field indexes
	 *
	 * @param expectedPartitioning Description of the expected partitioning
	 * @param fieldIdxs            Map from partitioning field name to field
	 *                             index
	 */
	public PartitioningChecker(IPartitioningDescription expectedPartitioning, Map<String, Integer> fieldIdxs) {
		// The map is kept as given, so changes the caller makes to it later affect every visit.
		this.description = expectedPartitioning;
		this.fieldIdxs = fieldIdxs;
	}

	@Override
	public Boolean visit(ConstantPartitioning partitioning) {
		// A constant partitioning matches only a description with no partitioning fields.
		return isNotMultiField() && this.description.getPartitioningFields().isEmpty();
	}

	@Override
	public Boolean visit(SinglePartitioning partitioning) {
		// The single function of the partitioning is wrapped in a one-element array so the same
		// comparison as the cartesian case can be reused.
		return isNotMultiField()
				&& this.description.getPartitioningFunctions().size() == 1
				&& areSameFunctions(
				this.description.getPartitioningFields(),
				this.description.getPartitioningFunctions(),
				partitioning.getPartitioningFields(),
				new IntIntFunction[]{partitioning.getPartitioningFunction()});
	}

	@Override
	public Boolean visit(CartesianProductPartitioning partitioning) {
		return isNotMultiField()
				&& areSameFunctions(
				this.description.getPartitioningFields(),
				this.description.getPartitioningFunctions(),
				partitioning.getPartitioningFields(),
				partitioning.getPartitioningFunctions());
	}

	@Override
	public Boolean visit(HierarchicalPartitioning partitioning) {
		throw new UnsupportedOperationException(
				"Cannot represent a hierarchical partitioning with a string");
	}

	@Override
	public Boolean visit(MultipleFieldsModuloPartitioning partitioning) {
		// Only a multiple-fields modulo description can match here, which is what makes the cast
		// below safe.
		if (!isNotMultiField()) {
			MultipleFieldsModuloPartitioningDescription mDescription =
					(MultipleFieldsModuloPartitioningDescription) this.description;
			MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription multiDesc = mDescription.getMultiFieldFunction();
			MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction multiFunc = partitioning.getMultiFieldModuloFunction();
			// Different cardinalities mean different partition counts, so no further comparison is
			// needed.
			if (multiFunc.getCardinality() != multiDesc.getCardinality()) {
				return Boolean.FALSE;
			}

			// Check indexes for partitioning fields
			int[] fieldIndexes =
					multiDesc.getFields().stream().mapToInt(name -> this.fieldIdxs.getOrDefault(name, -1)).toArray();
			// The equal length together with containment makes the two index sets the same, in any
			// order; a name missing from fieldIdxs becomes -1 and so cannot match.
			if (fieldIndexes.length != multiFunc.getFields().length
					|| !QfsArrays.containsAll(fieldIndexes, multiFunc.getFields())) {
				return Boolean.FALSE;
			}

			// Descriptions are the same, compare the cartesian part
			return areSameFunctions(
					mDescription.getStandaloneFields(),
					mDescription.getStandaloneFunctions(),
					partitioning.getCartesianPart().getPartitioningFields(),
					partitioning.getCartesianPart().getPartitioningFunctions());
		} else {
			return Boolean.FALSE;
		}
	}

	@Override
	public Boolean visit(AdaptivePartitioning partitioning) {
		// Only the field indexes are compared for this kind; functions are not checked.
		final List<String> descFields = this.description.getPartitioningFields();
		final int[] partFields = partitioning.getPartitioningFields();
		if (descFields.size() != partFields.length) {
			return false;
		}

		// A name absent from fieldIdxs gives a null Integer, and unboxing it throws
		// NullPointerException instead of returning false.
		final int[] descIndices = descFields.stream().mapToInt(fieldIdxs::get).toArray();

		// The order matters: fields [1, 2] do not match [2, 1].
		return Arrays.equals(descIndices, partFields);
	}

	@Override
	public Boolean visitOthers(IPartitioning partitioning) {
		return Boolean.FALSE;
	}

	/** @return {@code true} if the partitioning description is <b>not</b> of type {@link MultipleFieldsModuloPartitioningDescription} */
	private boolean isNotMultiField() {
		return !(this.description instanceof MultipleFieldsModuloPartitioningDescription);
	}

	/**
	 * Return whether an {@link IPartitioning} has same set of {@link IntIntFunction} as an {@link
	 * IPartitioningDescription}.
	 *
	 * @param fieldNames             Field names of the description
	 * @param functionDescriptions   All {@link IPartitioningFunctionDescription} of the description
	 * @param fields                 Field indexes in the datastore (cf
	 *                               {@link IPartitioning#getPartitioningFields()})
	 * @param functions              {@link IntIntFunction} part of the {@link IPartitioning}
	 * @return {@code true} if the {@link IPartitioning} has same set of {@link IntIntFunction} as an
	 * {@link IPartitioningDescription}
	 */
	private boolean areSameFunctions(
			final List<String> fieldNames,
			final List<IPartitioningFunctionDescription> functionDescriptions,
			final int[] fields,
			final IntIntFunction[] functions) {
		// Equal counts are required, so each description field is paired with exactly one
		// partitioning function.
		if (fields.length != fieldNames.size()) {
			return false;
		}

		final Set<String> usedFields = new HashSet<>();

		for (int i = 0, end = fieldNames.size(); i < end; i++) {
			final String fieldName = fieldNames.get(i);
			// A name missing from the map cannot be placed by index; it is left for the
			// matching-by-function pass below.
			final int fieldIdx = this.fieldIdxs.getOrDefault(fieldName, -1);
			if (fieldIdx < 0) {
				// Field was not analyzed
				continue;
			}

			final int functionIdx = QfsArrays.indexOf(fields, fieldIdx);
			if (functionIdx >= 0) {
				usedFields.add(fieldName);
				// Known fields are compared position by position: the function at the datastore
				// index of this name must equal the described one.
				if (!areSameFunction(functionDescriptions.get(i), functions[functionIdx])) {
					return false;
				}
			}
		}

		// If all the fields matched, we don't need to check for the "unknown" fields
		if (usedFields.size() == fields.length) {
			return true;
		}

		// The remaining functions are candidates for the names that were not found by index.
		final List<Integer> unknownFields = collectUnknownFieldPositions(fields);
		final List<IntIntFunction> candidates =
				unknownFields.stream().map(idx -> functions[idx]).collect(Collectors.toCollection(ArrayList::new));

		for (int i = 0, end = fieldNames.size(); i < end; i++) {
			final String fieldName = fieldNames.get(i);
			if (!usedFields.contains(fieldName)) {
				final OptionalInt match = findMatchingFunction(functionDescriptions.get(i), candidates);
				if (!match.isPresent()) {
					return false;
				} else {
					usedFields.add(fieldName);
					// A matched candidate is removed so two description fields cannot claim the
					// same function; remove(int) drops by position, not by value.
					candidates.remove(match.getAsInt());
				}
			}
		}

		return true;
	}

	/**
	 * @param description Description of {@link IntIntFunction}
	 * @param function    {@link IntIntFunction}
	 * @return {@code true} if both {@link IntIntFunction} are equals, {@code false} otherwise
	 */
	private boolean areSameFunction(
			final IPartitioningFunctionDescription description,
			final IntIntFunction function) {
		// Equality relies on the equals of the function built from the description.
		return description.toFunction().equals(function);
	}

	/**
	 * @param fields Field indexes in the datastore
	 * @return List of position of <b>unknown</b> fields (ie not present in the map for {@link
	 * #fieldIdxs}) in {@code fields}
	 */
	private List<Integer> collectUnknownFieldPositions(int[] fields) {
		final List<Integer> found = new ArrayList<>();
		// Scans indexes downward from Integer.MAX_VALUE and stops at the first one not in fields,
		// so it collects only a run of the highest values; for fields [3, MAX, MAX-1] it returns
		// positions [1, 2].
		for (int i = Integer.MAX_VALUE; i >= 0; i--) {
			final int index = QfsArrays.indexOf(fields, i);
			if (index < 0) {
				// All the remaining fields are known
				break;
			}
			found.add(index);
		}
		return found;
	}

	/**
	 * @param description A partitioning function description
	 * @param candidates  List of candidate function
	 * @return Position in {@code candidates} of the function which is the same as {@code
	 * description}
	 */
	private OptionalInt findMatchingFunction(
			final IPartitioningFunctionDescription description,
			final List<IntIntFunction> candidates) {
		for (int i = 0, end = candidates.size(); i < end; i++) {
			final IntIntFunction candidate = candidates.get(i);
			if (areSameFunction(description, candidate)) {
				return OptionalInt.of(i);
			}
		}
		return OptionalInt.empty();
	}

}
