package com.selsaren.store.part.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.Types;
import com.selsaren.store.part.IPartitioningFormat;
import com.selsaren.store.part.IPartitioningFunctionDescription;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.fwk.IClone;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * A {@link PartitioningNodeDescription} is the description of a {@link APartitioningNode}.
 * It is used to construct a {@link APartitioningNode} using the
 * {@link PartitioningNodeDescription#toPartitioning(IPartitioningFormat, Function, Set)}
 */
@EqualsAndHashCode
public class PartitioningNodeDescription implements IClone<PartitioningNodeDescription> {

	/** Separator between the decision field and the action */
	protected static final String ARROW = " --> ";

	/** An Operating System-dependent string separator. */
	protected static final String LINE_SEPARATOR = System.lineSeparator();

	/** List of partitioning fields */
	protected final List<String> fields;

	/** List of partitioning functions */
	protected final List<IPartitioningFunctionDescription> functions;

	/** Mapping between the decision values and their nested partitioning. */
	@Getter
	protected final Map<Object, PartitioningNodeDescription> children;

	/**
	 * Constructor
	 *
	 * @param fields
	 * @param functions
	 * @param children
	 */
	public PartitioningNodeDescription(List<String> fields,
									   List<IPartitioningFunctionDescription> functions,
									   Map<Object, PartitioningNodeDescription> children) {
		this.fields = fields;
		this.functions = functions;
		this.children = children;
	}

	/**
	 * @return the list of partitioning fields.
	 */
	public List<String> getPartitioningFields() {
		return fields;
	}

	/**
	 * @return the list of partitioning functions.
	 */
	public List<IPartitioningFunctionDescription> getPartitioningFunctions() {
		return functions;
	}

	/**
	 * Constructs a {@link APartitioningNode} based on the provided {@link IPartitioningFormat}
	 * that will be used by the {@code IStore} that manages this description
	 * and the dictionaries to encode the decision values.
	 *
	 * @param format The format of the underlying store needs to know the indices of the columns defined by the input column names
	 * @param dictionaryProvider Provides the dictionary that encodes the decision values for the input field
	 * @param parentUsedFields To avoid redefining a partitioning field that has been already used.
	 * @return partitioning node.
	 * @throws IllegalArgumentException if the first partitioning field cannot be found in the format
	 */
	protected APartitioningNode toPartitioning(IPartitioningFormat format,
			Function<String, ? extends IWritableDictionary<?>> dictionaryProvider,
			Set<String> parentUsedFields) throws IllegalArgumentException {
		// This is a copy, so fields used in one branch do not leak into sibling branches.
		final Set<String> nodeUsedFields = new HashSet<>(parentUsedFields);
		nodeUsedFields.add(this.fields.get(0));

		// The dictionary is the one for the decision field; each decision value is mapped through
		// it to the int key children are stored under.
		final IWritableDictionary<Object> dict = (IWritableDictionary<Object>) dictionaryProvider
				.apply(this.fields.get(0));

		final TIntObjectMap<APartitioningNode> children = new TIntObjectHashMap<>(this.children.size());
		this.children.forEach((key, child) ->
				children.put(dict.map(key),
						child.toPartitioning(format, dictionaryProvider, nodeUsedFields)));

		// Unknown names map to -1 here; validate is expected to have rejected them first.
		final int[] fields = this.fields
				.stream()
				.mapToInt(format::getRecordFieldIndex)
				.toArray();
		final IntIntFunction[] functions = this.functions
				.stream()
				.map(IPartitioningFunctionDescription::toFunction)
				.toArray(IntIntFunction[]::new);

		// The decision field at position 0 is kept in place; only the rest are sorted, with their
		// functions moved to match.
		if (!QfsArrays.isSorted(fields, 1, fields.length)) {
			// sort the values of fields based on the order of the fields
			// and at the same time sort the functions the same way
			PartitioningUtil.sortFieldsAndFunctions(fields, functions, 1, fields.length);
		}
		return new PartitioningNode(fields, functions, children, dict);
	}

	/**
	 * Checks that the partitioning fields are not reused and that the decision values
	 * match the type of the decision field, recursively for the children.
	 *
	 * @param format    the format of the store that is being configured.
	 * @param parentUsedFields To avoid redefining a partitioning field that has been already used.
	 * @throws ConfigurationException if a partitioning field is duplicated or already used.
	 */
	protected void validate(IPartitioningFormat.IStorePartitioningFormat format, Set<String> parentUsedFields) throws ConfigurationException {
		validatePartitioningField(format, parentUsedFields);

		final Set<String> nodeUsedFields = new HashSet<>(parentUsedFields);
		// Only the decision field is passed down; the other fields of this node are only checked
		// for repeats within the node.
		nodeUsedFields.add(this.fields.get(0));

		final String fieldName = this.fields.get(0);
		final int fieldType = format.getFieldType(fieldName);
		// validatePartitioningField does not check that the field exists, so this only holds if
		// the format knows the name.
		assert fieldType > -1;

		final String errorMsgPrefix = "Field " + fieldName;

		// Each decision value must match the decision field's type before the child subtree is
		// checked with the updated used-field set.
		this.children.forEach((decisionValue, child) -> {
			Types.validateValueType(errorMsgPrefix, "decision value", decisionValue, fieldType);

			// + validate child partitioning
			child.validate(format, nodeUsedFields);
		});
	}

	/**
	 * Check that the partitioning fields have been declared properly.
	 *
	 * @param format            The store partitioning format.
	 * @param parentUsedFields  The set of used partitioning fields by the ancestor nodes.
	 * @throws ConfigurationException in case of invalid field.
	 */
	protected void validatePartitioningField(IPartitioningFormat.IStorePartitioningFormat format, Set<String> parentUsedFields)
			throws ConfigurationException {
		if (new HashSet<>(this.fields).size() != this.fields.size()) {
			throw new ConfigurationException(
					"Duplicated fields in provided list " + this.fields + ".",
					"A partitioning field can only be used once to define the partitioning.");
		}
		for (String field : this.fields) {
			if (parentUsedFields.contains(field)) {
				throw new ConfigurationException(
						"Store " + format.getStoreName() + ": " +
						"The partitioning field " + field + " has already been used to " +
								"define a sub partitioning or a partitioning node.",
						"Please use another partitioning field.");
			}
		}
	}

	@Override
	public PartitioningNodeDescription clone() {
		Map<Object, PartitioningNodeDescription> clonedChildren = new HashMap<>(children.size());
		// Children are cloned deeply, but the decision value keys and function descriptions are
		// shared.
		children.forEach((key, child) -> clonedChildren.put(key, child.clone()));
		return new PartitioningNodeDescription(
				new ArrayList<>(this.fields),
				new ArrayList<>(this.functions),
				clonedChildren);
	}

	/**
	 * @return Human readable String.
	 */
	public String toHumanString() {
		final StringBuilder sb = new StringBuilder();
		toHumanString(sb, 0);
		return sb.toString();
	}

	/**
	 * To string implementation.
	 *
	 * @param sb          The string builder used to serialize the objects incrementally.
	 * @param indentLevel Stores the indentation level to string.
	 */
	protected void toHumanString(StringBuilder sb, int indentLevel) {
		final String indent = IntStream
				.range(0, indentLevel)
				.mapToObj(i -> "\t")
				.collect(Collectors.joining());
		final String fieldName = this.fields.get(0);

		if (!this.children.isEmpty()) {
			// A newline is added only when something was written before, so the top-level output
			// does not start with a blank line.
			if (sb.length() > 0) {
				sb.append(LINE_SEPARATOR);
			}
			sb.append(indent)
					.append("Field ")
					.append(fieldName)
					.append(LINE_SEPARATOR);

			this.children.forEach((key, child) -> {
				sb.append(indent)
						.append("For ")
						.append(key)
						.append(ARROW);
				child.toHumanString(sb, indentLevel + 1);
			});

			// After the listed decision values, the node's own functions describe the fallback for
			// values with no child.
			sb.append(indent)
					.append("For others")
					.append(ARROW);
		}

		// All fields are listed with their functions, joined by " | ", and each line ends with a
		// line separator.
		sb.append(
				IntStream
						.range(0, this.fields.size())
						.mapToObj(i -> this.functions.get(i)
								.toHumanString(this.fields.get(i)))
						.collect(Collectors.joining(" | ")))
				.append(LINE_SEPARATOR);
	}
}
