package com.selsaren.store.part.impl;

import com.selsaren.store.ConfigurationException;
import com.selsaren.store.part.IPartitioningFunctionDescription;
import com.selsaren.store.part.IPartitioningNodeDescriptionBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Fluent builder for one node of a hierarchical partitioning tree; ParentT is what end() and the
 * terminal calls return, so child builders hand control back to this node.
 */
public class PartitioningNodeDescriptionBuilder<ParentT> implements IPartitioningNodeDescriptionBuilder.IDescriptionBuilder<ParentT> {
	protected final List<String> fields;
	protected final List<IPartitioningFunctionDescription> functions;
	/**
	 * Several values may map to the same child builder instance, since forValues registers one
	 * child under every value it receives.
	 */
	protected final Map<Object,PartitioningNodeDescriptionBuilder<?>> children;
	protected final Supplier<ParentT> resultConsumer;
	protected final HierarchicalPartitioningDescriptionBuilder hierarchyDesc;
	/**
	 * When set, toDescription builds a multi-field modulo node instead of a plain one; a
	 * single-partition flag still takes precedence.
	 */
	protected MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription multiFieldModulo;
	protected boolean multiFieldModuloOverKey;
	protected boolean isSinglePartitionNode = false;
	
	/**
	 * Creates a builder for a partitioning node.
	 *
	 * @param resultConsumer
	 * 		supplies the object returned when the description of this node is finished.
	 * @param hierarchyDesc
	 * 		the builder of the enclosing hierarchical partitioning.
	 */
	protected PartitioningNodeDescriptionBuilder(Supplier<ParentT> resultConsumer, HierarchicalPartitioningDescriptionBuilder hierarchyDesc) {
		this.children = new HashMap<>();
		this.resultConsumer = resultConsumer;
		this.fields = new ArrayList<>();
		this.functions = new ArrayList<>();
		this.hierarchyDesc = hierarchyDesc;
	}
	
	/**
	 * Convert the current description to a {@link PartitioningNodeDescription}.
	 *
	 * @return
	 * 		a {@link PartitioningNodeDescription}.
	 */
	public PartitioningNodeDescription toDescription() {
		// A single-partition node ignores any fields, functions and children collected so far.
		if (isSinglePartitionNode) {
			return SinglePartitionPartitioningNodeDescription.INSTANCE;
		}
		if (multiFieldModulo != null) {
			return new PartitioningNodeWithMultiFieldModuloDescription(
					this.fields,
					this.functions,
					multiFieldModulo,
					multiFieldModuloOverKey,
					this.children.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
						entry -> entry.getValue().toDescription())));
		}
		return new PartitioningNodeDescription(
				this.fields,
				this.functions,
				this.children.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
					entry -> entry.getValue().toDescription())));
	}
	
	/**
	 * Recursively looks for all the fields that are alone in level in any partitioning tree.
	 * When a field is alone at level in a partition tree, it should be converted to a standalone partition.
	 *
	 * @param hierarchyFields
	 * 		The list of all hierarchical partitioning fields.
	 * @param shouldBeStandalone
	 * 		An out array indicating if a given partitioning field is alone in level in all partition trees.
	 */
	protected void findStandalonePartitioningCandidates(List<String> hierarchyFields,
			IPartitioningFunctionDescription[] shouldBeStandalone) {
		if (isSinglePartitionNode) {
			return;
		}
		
		// consider the partitioning fields of the node
		if (!fields.isEmpty()) {
			// treated the field of the node
			String fieldName = fields.get(0);
			// Assumes the first field of this node is listed in hierarchyFields; otherwise index
			// is -1 and the array write throws.
			int index = hierarchyFields.indexOf(fieldName);
			// The first field of a node is the one children are keyed on, so it can never be
			// standalone.
			shouldBeStandalone[index] = ConstantFunctionDescription.INSTANCE;
			
			// handle all other hierarchy fields that are not already known as not being alone.
			for (int i = 1; i < hierarchyFields.size(); i++) {
				// ConstantFunctionDescription marks a field already known not to be standalone;
				// once set it is never reset.
				if (shouldBeStandalone[i] == ConstantFunctionDescription.INSTANCE) {
					continue;
				}
				
				int levelIndex = fields.indexOf(hierarchyFields.get(i));
				// The first node seen records the function used for this field, or marks it
				// non-standalone if the node lacks the field.
				if (shouldBeStandalone[i] == null) {
					shouldBeStandalone[i] = levelIndex == -1
							? ConstantFunctionDescription.INSTANCE
							: functions.get(levelIndex);
				} else if (levelIndex == -1 || !shouldBeStandalone[i].equals(functions.get(levelIndex))) {
					shouldBeStandalone[i] = ConstantFunctionDescription.INSTANCE;
				}
			}
		}
		
		// recurse to children
		this.children.values().forEach(child -> {
			// Children see the array as left by the parent, so the verdict accumulates over the
			// whole tree.
			child.findStandalonePartitioningCandidates(hierarchyFields, shouldBeStandalone);
		});
	}
	
	/**
	 *
	 * @param list
	 * 		A list that will contain all partitioning fields found in the current node and its children nodes in the end of the method call.
	 * 		Order of the items isn't defined.
	 * 		This list contains no duplicates.
	 */
	protected void getAllPartitioningFields(List<String> list) {
		// consider the partitioning fields of the node
		for (String f : fields) {
			// Linear contains keeps the list free of duplicates at quadratic cost in the number of
			// fields.
			if (!list.contains(f)) {
				list.add(f);
			}
		}
		
		// recurse to children
		this.children.values().forEach(childLevel -> {
			childLevel.getAllPartitioningFields(list);
		});
	}
	
	@Override
	public IPartitioningNodeDescriptionBuilder.ICanHaveSpecialPartitioningRule<ParentT> withPartitioningOn(String field) {
		// Adds the field without a function; the function is appended later by a use*Partitioning
		// call, keeping fields and functions index-aligned.
		this.fields.add(field);
		return this;
	}
	
	@Override
	public ParentT withSinglePartition() {
		isSinglePartitionNode = true;
		return resultConsumer.get();
	}
	
	@Override
	public IPartitioningNodeDescriptionBuilder.ICanAddSubPartitioning<ParentT> useModuloPartitioning(String onField, int modulo) {
		addPartialPartitioning(onField, new ModuloFunctionDescription(modulo));
		return this;
	}
	
	@Override
	public IPartitioningNodeDescriptionBuilder.ICanAddSubPartitioning<ParentT> useModuloPartitioning(int modulo, String... onFields) {
		// One field falls back to the plain modulo function; an empty array is rejected below.
		if (onFields.length == 1) {
			return useModuloPartitioning(onFields[0], modulo);
		} else if (onFields.length > 1) {
			// Replaces any multi-field modulo set earlier on this node; only the last one is kept.
			multiFieldModulo = new MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription(Arrays.asList(onFields), modulo);
			return this;
		} else {
			throw new ConfigurationException(
					"The input array has only " + onFields.length + " element(s).",
					"A modulo function applies on at least one field. Please add partitioning fields in the function or use another function.");
		}
	}
	
	@Override
	public IPartitioningNodeDescriptionBuilder.ICanAddSubPartitioning<ParentT> useModuloPartitioning(int modulo) {
		// Pairs with the field added by withPartitioningOn.
		this.functions.add(new ModuloFunctionDescription(modulo));
		return this;
	}
	
	@Override
	public ParentT useModuloPartitioningOnAvailableKeyFields(int modulo) {
		return withModuloPartitioningOnAvailableKeyFields(modulo);
	}
	
	@Override
	public IPartitioningNodeDescriptionBuilder.ICanAddSubPartitioning<ParentT> useValuePartitioningOn(String onField) {
		addPartialPartitioning(onField, IdentityFunctionDescription.INSTANCE);
		return this;
	}

	@Override
	public IPartitioningNodeDescriptionBuilder.ICanAddSubPartitioning<ParentT> withValuePartitioningOn(String onField) {
		addPartialPartitioning(onField, IdentityFunctionDescription.INSTANCE);
		return this;
	}
	
	@Override
	public IPartitioningNodeDescriptionBuilder.ICanAddSubPartitioning<ParentT> withModuloPartitioning(int modulo, String... onFields) {
		return useModuloPartitioning(modulo, onFields);
	}
	
	@Override
	public IPartitioningNodeDescriptionBuilder.ICanAddSubPartitioning<ParentT> withModuloPartitioning(String onField, int modulo) {
		return useModuloPartitioning(onField, modulo);
	}
	
	@Override
	public ParentT withModuloPartitioningOnAvailableKeyFields(int modulo) {
		multiFieldModuloOverKey = true;
		// The empty field list together with multiFieldModuloOverKey means the fields are taken
		// from the key fields.
		multiFieldModulo =  new MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription(new ArrayList<>(), modulo);
		return this.resultConsumer.get();
	}

	/**
	 * Adds a partitioning field together with the function applied on it.
	 *
	 * @param onField
	 * 		the partitioning field.
	 * @param function
	 * 		the partitioning function for this field.
	 */
	protected void addPartialPartitioning(String onField, IPartitioningFunctionDescription function) {
		this.fields.add(onField);
		this.functions.add(function);
	}
	
	@Override
	public IPartitioningNodeDescriptionBuilder.ICanHaveField<IPartitioningNodeDescriptionBuilder.ICanAddSpecialPartitioningRule<ParentT>> forValues(Object... values) {
		// The child returns this node when it ends, so the caller can go on with forValues or
		// forOthers.
		final PartitioningNodeDescriptionBuilder<IPartitioningNodeDescriptionBuilder.ICanAddSpecialPartitioningRule<ParentT>> childLevel = new PartitioningNodeDescriptionBuilder<>(() -> this, this.hierarchyDesc);
		addNewChildren(childLevel, values);
		return childLevel;
	}
	
	/**
	 * Checks the new values and add the new children for this partitioning node.
	 *
	 * @param childLevel
	 * 		the newly created child.
	 * @param values
	 * 		all the values for which the new child participates.
	 */
	protected void addNewChildren(final PartitioningNodeDescriptionBuilder<IPartitioningNodeDescriptionBuilder.ICanAddSpecialPartitioningRule<ParentT>> childLevel, Object[] values) {
		for (Object v : values) {
			// A value already mapped throws, but only after the new child has replaced the old
			// mapping.
			if (this.children.put(v, childLevel) != null) {
				throw new ConfigurationException(
						"There is already a child node partitioning associated with the value " + v,
						"Please use another value");
			}
		}
	}
	
	@Override
	public IPartitioningNodeDescriptionBuilder.ICanHaveDefaultPartitioning<ParentT> forOthers() {
		return this;
	}
	
	@Override
	public IPartitioningNodeDescriptionBuilder.ICanAddSubPartitioning<ParentT> useValuePartitioning() {
		this.functions.add(IdentityFunctionDescription.INSTANCE);
		return this;
	}
	
	@Override
	public IPartitioningNodeDescriptionBuilder.ICanAddSubPartitioning<ParentT> useConstantPartitioning() {
		this.functions.add(ConstantFunctionDescription.INSTANCE);
		return this;
	}
	
	@Override
	public ParentT useSinglePartition() {
		// Unlike withSinglePartition, this keeps the node regular and only appends a constant
		// function for the pending field.
		this.functions.add(ConstantFunctionDescription.INSTANCE);
		return this.resultConsumer.get();
	}
	
	@Override
	public ParentT end() {
		return resultConsumer.get();
	}
}
