package com.selsaren.store.part.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningFormat;
import com.selsaren.store.part.IPartitioningFunctionDescription;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Partitioning made of a Cartesian part over the standalone fields, applied first, followed by a
 * tree of nodes rooted at rootNode. The super fields list holds the standalone fields first, then
 * the hierarchy fields.
 */
public class HierarchicalPartitioningDescription extends PartitioningDescription {
	/**
	 * This is the root node of the partitioning tree.
	 */
	protected final PartitioningNodeDescription rootNode;
	/**
	 * These fields are the fields which are used for partitioning in the root node or in the children of the root node.<br>
	 * Notice, the partitionings made in these fields are NOT cartesian product.
	 */
	protected final List<String> hierarchyFields;
	/**
	 * These fields are only used for partitioning with standalone partitioning.
	 */
	protected final List<String> standaloneFields;

	public HierarchicalPartitioningDescription(List<String> fields, List<String> standaloneFields, List<IPartitioningFunctionDescription> standaloneFunctions, PartitioningNodeDescription rootNode, List<String> hierarchyFields) {
		super(fields, standaloneFunctions);
		this.rootNode = rootNode;
		this.hierarchyFields = hierarchyFields;
		this.standaloneFields = standaloneFields;
	}

	@Override
	public String toHumanString() {
		StringBuilder sb = new StringBuilder();
		if (!standaloneFields.isEmpty()) {
			// Pairs functions.get(i) with fields.get(i) for i below standaloneFields.size(). This
			// holds only while the standalone fields lead the fields list and the functions list
			// follows the same order.
			sb.append(IntStream.range(0, standaloneFields.size()).mapToObj(i -> functions.get(i).toHumanString(fields.get(i))).collect(Collectors.joining(" | "))).append(" | ");
		}
		sb.append(rootNode.toHumanString());
		return sb.toString();
	}

	@Override
	public List<IPartitioningFunctionDescription> getPartitioningFunctions() {
		// A single function list cannot describe a tree whose branches partition differently, so
		// callers must go through the Cartesian part or the root node.
		throw new UnsupportedOperationException("Could not get the partitioning functions of the whole hierarchical partitioning." + " Please either use getCartesianSubPartitioningFunctions() or getRootNode() to retrieve the partitioning functions" + " in the Cartesian partitioning part or to retrieve the root node of the partitioning tree.");
	}

	@Override
	public IPartitioning toPartitioning(IPartitioningFormat format, Function<String, ? extends IWritableDictionary<?>> dictionaryManager) {
		// Only the standalone fields and their functions build the Cartesian part. The hierarchy
		// fields are handled by the node tree.
		APartitioningWithCartesianAsSubPartitioning.CartesianSubPartitioning cartesianPart = PartitioningUtil.createCartesianPartition(standaloneFields, functions, format, APartitioningWithCartesianAsSubPartitioning.CartesianSubPartitioning::new);
		// The standalone fields are passed down so the tree knows which fields the Cartesian part
		// already partitions.
		return HierarchicalPartitioning.from(cartesianPart, rootNode.toPartitioning(format, dictionaryManager, new HashSet<>(standaloneFields)));
	}

	@Override
	public void validate(IPartitioningFormat.IStorePartitioningFormat format) throws ConfigurationException {
		super.validate(format);
		// Nodes are validated against the standalone fields, the same set the tree receives when
		// it is turned into a partitioning.
		rootNode.validate(format, new HashSet<>(standaloneFields));
	}

	@Override
	public boolean isUsedForPartitioning(String fieldName) {
		// Standalone fields are checked against their functions. A field used inside the tree is
		// also reported as used.
		return isUsedForPartitioning(fieldName, standaloneFields, functions) || hierarchyFields.contains(fieldName);
	}

	/**
	 * Examine if a node of the partitioning tree partitions the key fields using a multiple fields modulo function.
	 */
	public boolean hasPartitioningOnAllKeyFields() {
		// Unlike the other methods, this one tolerates a missing root and answers false.
		if (rootNode == null) {
			return false;
		}
		return hasPartitioningOnAllKeyFields(rootNode);
	}

	/**
	 * Examine if the given node or one of its descendants partitions the key fields using a multiple fields modulo function.
	 */
	private static boolean hasPartitioningOnAllKeyFields(PartitioningNodeDescription desc) {
		// this node has partitioning field key (strict) and is partitioned with multiple modulos
		if (desc instanceof PartitioningNodeWithMultiFieldModuloDescription && ((PartitioningNodeWithMultiFieldModuloDescription) desc).isMultipleFieldModuloOverKey()) {
			return true;
		}
		// else test over all its children
		return desc.children.values().stream().anyMatch(HierarchicalPartitioningDescription::hasPartitioningOnAllKeyFields);
	}

	@Override
	public HierarchicalPartitioningDescription clone() {
		// Lists are copied and the root node is cloned, so changes to the clone's lists or tree do
		// not reach this instance.
		return new HierarchicalPartitioningDescription(new ArrayList<>(fields), new ArrayList<>(standaloneFields), new ArrayList<>(functions), rootNode.clone(), new ArrayList<>(hierarchyFields));
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof HierarchicalPartitioningDescription))
			return false;
		final HierarchicalPartitioningDescription other = (HierarchicalPartitioningDescription) o;
		// canEqual keeps equality symmetric with subclasses that override it.
		if (!other.canEqual((Object) this))
			return false;
		if (!super.equals(o))
			return false;
		final Object this$rootNode = this.rootNode;
		final Object other$rootNode = other.rootNode;
		if (this$rootNode == null ? other$rootNode != null : !this$rootNode.equals(other$rootNode))
			return false;
		final Object this$hierarchyFields = this.hierarchyFields;
		final Object other$hierarchyFields = other.hierarchyFields;
		if (this$hierarchyFields == null ? other$hierarchyFields != null : !this$hierarchyFields.equals(other$hierarchyFields))
			return false;
		final Object this$standaloneFields = this.standaloneFields;
		final Object other$standaloneFields = other.standaloneFields;
		if (this$standaloneFields == null ? other$standaloneFields != null : !this$standaloneFields.equals(other$standaloneFields))
			return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof HierarchicalPartitioningDescription;
	}

	@Override
	public int hashCode() {
		// Combines the super hash with each field using the same fields as equals. A null field
		// contributes 43.
		final int PRIME = 59;
		int result = super.hashCode();
		final Object $rootNode = this.rootNode;
		result = result * PRIME + ($rootNode == null ? 43 : $rootNode.hashCode());
		final Object $hierarchyFields = this.hierarchyFields;
		result = result * PRIME + ($hierarchyFields == null ? 43 : $hierarchyFields.hashCode());
		final Object $standaloneFields = this.standaloneFields;
		result = result * PRIME + ($standaloneFields == null ? 43 : $standaloneFields.hashCode());
		return result;
	}
}
