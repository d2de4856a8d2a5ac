package com.selsaren.store.part.impl;

import com.selsaren.store.ConfigurationException;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.IPartitioningFunctionDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * This is a builder used to create a {@link HierarchicalPartitioningDescription} object.
 */
public class HierarchicalPartitioningDescriptionBuilder extends PartitioningDescriptionBuilder {
	private static final Logger LOG = Logger.getLogger(HierarchicalPartitioningDescriptionBuilder.class.getName());

	/**
	 * The root node of the partitioning tree.
	 */
	protected PartitioningNodeDescriptionBuilder<?> rootNode;
	/**
	 * The fields used for the partitioning in the nodes of the partitioning tree.
	 */
	protected final List<String> hierarchyFields;
	/**
	 * The fields used in a dedicated (standalone) partitioning.
	 */
	protected final List<String> standaloneFields;

	/**
	 * Starts with no root node. build() dereferences rootNode, so one of the withRootNode methods
	 * must be called first.
	 */
	public HierarchicalPartitioningDescriptionBuilder() {
		super();

		this.hierarchyFields = new ArrayList<>();
		this.standaloneFields = new ArrayList<>();
	}

	/**
	 * This constructor extracts the various partitioning fields and functions of the given source description in order to
	 * transform it in an equivalent hierarchical description.<br>
	 * All the partitioning information of the given source description will be transferred to a standalone partitioning
	 * scheme since there is no hierarchy in the source partitioning description. New hierarchies can be added using
	 * {@link #withRootNode()} and its equivalent.
	 */
	public HierarchicalPartitioningDescriptionBuilder(PartitioningDescriptionBuilder srcDesc) {
		super();

		this.hierarchyFields = new ArrayList<>();
		this.standaloneFields = new ArrayList<>();

		// The source partitionings have no hierarchy, so each of them becomes a standalone
		// partitioning, keeping its field order aligned with the function order.
		this.standaloneFields.addAll(srcDesc.getPartitioningFields());
		// register the new partitionings with this HierarchicalPartitioningDescriptionBuilder object
		this.functions.addAll(srcDesc.getPartitioningFunctions());
	}

	/**
	 * Hierarchy fields are extracted before the candidate check, because that check sizes its
	 * array from them.
	 */
	@Override
	public IPartitioningDescription build() {
		// extract the partitioning fields of the hierarchy
		computeHierarchyPartitioningFields();
		// look for partial partitioning candidates
		proposePartialPartitioningCandidates();
		// The fields and functions lists are passed without copying, so later changes to this
		// builder show through in the built description.
		return new HierarchicalPartitioningDescription(
				getPartitioningFields(),
				standaloneFields,
				functions,
				rootNode.toDescription(),
				hierarchyFields);
	}

	/**
	 * Create a root node for this partitioning tree and returns it.<br/>
	 * If a root node already exists, it will be overridden.
	 *
	 * @return The new root node of the tree.
	 */
	public PartitioningNodeDescriptionBuilder<HierarchicalPartitioningDescriptionBuilder> withRootNode() {
		// The supplier returns this builder, so ending the root node chain resumes on it.
		PartitioningNodeDescriptionBuilder<HierarchicalPartitioningDescriptionBuilder> rootNode = new PartitioningNodeDescriptionBuilder<>(() -> this, this);
		this.rootNode = rootNode;
		return rootNode;
	}

	/**
	 * Create a root node for this partitioning tree and returns it.<br/>
	 * If a root node already exists, it will be overridden.
	 *
	 * @param resultConsumer A {@link Supplier} of the builder to which the root node is attached.
	 * @param <ParentBuilderT> The type of the builder to which the root node is attached.
	 * @return The new root node of the tree.
	 */
	public <ParentBuilderT> PartitioningNodeDescriptionBuilder<ParentBuilderT> withRootNode(Supplier<ParentBuilderT> resultConsumer) {
		// Lets a caller choose which builder the root node chain returns to, while the node still
		// registers with this builder.
		PartitioningNodeDescriptionBuilder<ParentBuilderT> rootNode = new PartitioningNodeDescriptionBuilder<>(resultConsumer, this);
		this.rootNode = rootNode;
		return rootNode;
	}

	@Override
	protected List<IPartitioningFunctionDescription> getPartitioningFunctions() {
		// A hierarchy has no single flat function list, so the inherited accessor is refused.
		throw new UnsupportedOperationException("Could not get the partitioning functions of a hierarchical partitioning.");
	}

	/**
	 * The field is used to define a <strong>standalone</strong> partitioning (independent from the partitioning tree).
	 *
	 * @param field    The field used to create a standalone partitioning. It cannot have been already added to another standalone partitioning.
	 * @param function The partitioning function to partition on the given field.
	 * @return This		 {@link HierarchicalPartitioningDescriptionBuilder} instance.
	 */
	@Override
	public HierarchicalPartitioningDescriptionBuilder addSubPartitioning(String field, IPartitioningFunctionDescription function) {
		// Standalone partitionings form a Cartesian product, so a repeated field would partition
		// the same field twice.
		if (standaloneFields.contains(field)) {
			// could not create two different standalone partitioning with the same field
			throw new ConfigurationException("The field " + field + " is used in two sub partitioning", "Remove the field from one of the partitioning");
		}

		// Fields and functions are appended together so that index i of each list stays paired.
		standaloneFields.add(field);
		functions.add(function);
		return this;
	}

	/*************************************************************
	 *                                                           *
	 * 							 UTIL										                   *
	 * 	     internal functions to build the correct partition   *
	 * 												 												   *
	 *************************************************************/

	/**
	 * this function retrieve all the partitioning fields: the standalone ones followed by the ones of the hierarchy.
	 */
	@Override
	protected List<String> getPartitioningFields() {
		// extract the hierarchy fields from the root node
		computeHierarchyPartitioningFields();
		// rebuild the partitioning fields list
		fields.clear();
		// Standalone fields must come first. toHumanString in the description pairs the leading
		// entries of this list with the standalone functions.
		fields.addAll(standaloneFields);
		fields.addAll(hierarchyFields);
		return fields;
	}

	/**
	 * compute the partitioning fields choosen in the hierarchy tree, if needed.
	 */
	protected void computeHierarchyPartitioningFields() {

		// if the fields have not been extracted yet
		if (hierarchyFields.isEmpty()) {
			// extract the fields from the root node
			rootNode.getAllPartitioningFields(hierarchyFields);
		}
	}

	/**
	 * This function search if there is any field that is defined at every leaf with the same partitioning function.
	 */
	protected void proposePartialPartitioningCandidates() {

		// array to record the partitioning function found for each hierarchy field
		// (ConstantFunctionDescription.INSTANCE if the field is not a candidate)
		IPartitioningFunctionDescription shouldBeStandalone[] = new IPartitioningFunctionDescription[hierarchyFields.size()];
		// A null slot means the node walk has not set it yet. The later assert expects every slot
		// to be filled by the walk.
		Arrays.fill(shouldBeStandalone, null);

		// After the walk, a slot holds the common function of that field across all leaves, or
		// ConstantFunctionDescription.INSTANCE when the field is not a candidate.
		rootNode.findStandalonePartitioningCandidates(hierarchyFields, shouldBeStandalone);

		// collect the candidates for the warning message
		List<String> candidates = new ArrayList<>();
		List<IPartitioningFunctionDescription> candidateFunctions = new ArrayList<>();
		for (int i = 0; i < hierarchyFields.size(); i++) {
			IPartitioningFunctionDescription function = shouldBeStandalone[i];
			assert function != null;
			// The sentinel is compared by identity, so the walk must store INSTANCE itself and not
			// an equal copy.
			if (function != ConstantFunctionDescription.INSTANCE) {
				candidates.add(hierarchyFields.get(i));
				candidateFunctions.add(function);
			}
		}
		// Only a warning is logged. The hierarchy is left unchanged.
		if (!candidates.isEmpty()) {
			LOG.warning("These partitioning fields " + candidates + " are present in all the branches of the partitioning hierarchy with the same partitioning functions " + candidateFunctions + ". They can be instead used to define partial partitionings of this partitioning scheme.");
		}
	}
}
