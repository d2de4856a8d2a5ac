package com.selsaren.store.part.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *  An instance of {@link APartitioningNode} that effectively implements the nested partitioning.
 *  At each partitioning node maintains a decision field and decides what to do based on its value.
 * Decisions are made based on the mapping defined in the {@link #children} map.
 */
public class PartitioningNode extends APartitioningNode {

	/**
	 * Creates a nested partitioning node.
	 *
	 * @param field     The partitioning decision field.
	 * @param function  The partitioning function applied on the decision field.
	 * @param children  maps the values of the decision field to the children partitioning on the rest fields.
	 * @param dict      The partitioning decision field dictionary.
	 */
	public PartitioningNode(
			int field,
			IntIntFunction function,
			TIntObjectMap<APartitioningNode> children,
			IDictionary<Object> dict) {
		this(new int[]{field}, new IntIntFunction[]{function}, children, dict);
	}

	/**
	 * @param fields     Partitioning decision fields.
	 * @param functions  The partitioning functions applied on the decision fields.
	 * @param children   Maps the values of the first decision field to the children partitioning on the rest fields.
	 * @param dict       The partitioning decision field dictionary.
	 */
	public PartitioningNode(int[] fields,
							IntIntFunction[] functions,
							TIntObjectMap<APartitioningNode> children,
							IDictionary<Object> dict) {
		super(fields, functions, children, dict);
		// fields[0] is the decision field and does not have to be the smallest,
		// only the remaining fields must be sorted.
		if (fields.length == 0 || functions.length == 0) {
			// A node always needs its decision field at position 0, so empty arrays cannot make a
			// node.
			throw new ConfigurationException("The input fields or partitioning functions array has no element.",
					"Please verify your partitioning description.");
		}
		// Only positions 1 and later must be ascending; position 0 stays the decision field
		// wherever it sorts. For example {7, 2, 5} passes, but {2, 7, 5} fails.
		if (!QfsArrays.isSorted(fields, 1, fields.length)) {
			throw new IllegalArgumentException("Provided fields are required to be sorted");
		}
	}

	@Override
	public boolean hasDecisionField() {
		return true;
	}

	@Override
	public boolean isSinglePartitionNode() {
		// If there are no children and we apply a trivial partitioning, this results in a single partitioning
		return this.children.isEmpty() &&
				this.functions.length == 1 &&
				this.functions[0].getCardinality() == 1;
	}
	@Override
	public <T> T accept(PartitioningNodeWalkers.APartitioningNodeWalker<T> visitor) {
		return visitor.walk(this);
	}

	@Override
	protected APartitioningNode createReducedPartitioning(int[] selectedFields) {
		// Without the decision field, records cannot be routed to any child, so the whole reduced
		// tree becomes one partition.
		if (!QfsArrays.contains(selectedFields, fields[0])) {
			// the first field is not included. When all the data are loaded in the store
			// there is only going to be one partition that will have all the tuples.
			return SinglePartitionPartitioningNode.INSTANCE;
		} else {
			// else we need to consider more cases, but start with mapping to the selected fields
			TIntList selectedNodeFields = new TIntArrayList();
			List<IntIntFunction> selectedNodeFunctions = new ArrayList<>();
			// Going through in the original order keeps the decision field first and the rest
			// still sorted, as the constructor needs.
			for (int i = 0; i < fields.length; ++i) {
				if (QfsArrays.contains(selectedFields, fields[i])) {
					selectedNodeFields.add(fields[i]);
					selectedNodeFunctions.add(functions[i]);
				}
			}

			TIntObjectMap<APartitioningNode> childNodes = new TIntObjectHashMap<>(children.size());
			// Each child is reduced with the same selected fields, and the decision values stay as
			// they were.
			children.forEachEntry((key, child) -> {
				childNodes.put(key, child.createReducedPartitioning(selectedFields));
				return true;
			});

			return createReducedNode(selectedNodeFields, selectedNodeFunctions, childNodes);
		}
	}

	/**
	 * Default implementation to create a reduced partitioning node. Sub-classes can override it.
	 *
	 * @param selectedNodeFields
	 * @param selectedNodeFunctions
	 * @param childNodes
	 * @return the created partitioning node.
	 */
	protected PartitioningNode createReducedNode(TIntList selectedNodeFields,
												 List<IntIntFunction> selectedNodeFunctions,
												 TIntObjectMap<APartitioningNode> childNodes) {
		return new PartitioningNode(
				selectedNodeFields.toArray(),
				selectedNodeFunctions.toArray(new IntIntFunction[0]),
				childNodes,
				dict);
	}

	@Override
	public APartitioningNode translate(TIntIntMap fieldMapping) {
		// The children map is copied so that translating it leaves this node unchanged.
		TIntObjectMap<APartitioningNode> translatedChildren = new TIntObjectHashMap<>(children);
		translatedChildren.transformValues(node -> node.translate(fieldMapping));

		// Translate the fields
		int[] translatedFields = IPartitioning.translateFields(fields, fieldMapping);

		// Realign the (field, function) tuple
		IntIntFunction[] alignedFunctions;
		// Mapping field indices can break the order after position 0. The functions are sorted
		// along with the fields so pairs stay together; the copy keeps this node's array
		// unchanged.
		if (QfsArrays.isSorted(translatedFields, 1, translatedFields.length)) {
			alignedFunctions = functions;
		} else {
			alignedFunctions = Arrays.copyOf(functions, functions.length);
			PartitioningUtil.sortFieldsAndFunctions(translatedFields, alignedFunctions, 1, translatedFields.length);
		}
		// Create a new partitioning with the translated fields
		return new PartitioningNode(translatedFields, alignedFunctions, translatedChildren, dict);
	}
}
