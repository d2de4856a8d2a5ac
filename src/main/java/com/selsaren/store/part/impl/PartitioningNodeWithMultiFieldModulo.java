/*
 * Represents one level of a hierarchical partitioning tree whose fields end with a block that one
 * multi-field modulo function combines into a single shared value. Each leading field has its own
 * function, and when the node has a decision field, the first field's raw value picks a child
 * node. The class computes coordinates from full records, from partial records and from another
 * partitioning's coordinates, and writes -1 where a value stays unknown. It also reduces itself to
 * a subset of fields, remaps field ids, and tests whether another node's default rule follows from
 * its own, recursing into children where the tree branches.
 */
package com.selsaren.store.part.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.part.IFieldNameSupplier;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class PartitioningNodeWithMultiFieldModulo extends APartitioningNode {

	/**
	 * Its fields occupy the tail of `fields`, so `functions` holds entries only for the leading
	 * non-modulo fields and index i works in both arrays for those fields.
	 */
	protected final MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction multipleFieldsModuloFunction;
	/** IF this partitioning node is for a decision field (= hierarchy root) */
	protected final boolean hasDecisionField;

	public PartitioningNodeWithMultiFieldModulo(int[] fields,
			IntIntFunction[] functions,
			MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction multipleFieldsModuloFunction,
			TIntObjectMap<APartitioningNode> children,
			IDictionary<Object> dict,
			boolean hasDecisionField) {
		super(fields, functions, children, dict);
		this.multipleFieldsModuloFunction = Objects.requireNonNull(multipleFieldsModuloFunction, "The multiple field modulo function should not be null.");
		this.hasDecisionField = hasDecisionField;
		// The modulo block must be sorted, and so must the leading fields; when a decision field
		// exists, index 0 is left out of that check.
		if (!QfsArrays.isSorted(fields, fields.length - multipleFieldsModuloFunction.fields.length, fields.length)) {
			throw new IllegalArgumentException("Multi-modulo fields must be sorted");
		}
		if (!QfsArrays.isSorted(fields, hasDecisionField ? 1 : 0, fields.length - multipleFieldsModuloFunction.fields.length)) {
			throw new IllegalArgumentException("Provided fields are required to be sorted");
		}
	}

	@Override
	public boolean hasDecisionField() {
		return hasDecisionField;
	}

	@Override
	public boolean isSinglePartitionNode() {
		// A node with a modulo function always describes more than one partition.
		return false;
	}

	@Override
	public int[] getFields() {
		return super.getFields();
	}

	@Override
	public IntIntFunction[] getDefaultPartitioningFunctions() {
		return super.getDefaultPartitioningFunctions();
	}
	
	@Override
	public <T> T accept(PartitioningNodeWalkers.APartitioningNodeWalker<T> visitor) {
		// Double dispatch lets the walker pick its overload for this concrete node type.
		return visitor.walk(this);
	}

	@Override
	protected boolean isDefaultPartitioningRuleImplied(APartitioningNode otherNode, TIntIntMap fieldMapping) {
		// other hierarchy must have multi-field-modulo and all of its fields must be included in _this_
		if (!(otherNode instanceof PartitioningNodeWithMultiFieldModulo)) {
			return false;
		}
		// The modulo function of this node must be derivable from the other node's modulo
		// function, after field mapping, before any per-field check matters.
		if (!multipleFieldsModuloFunction.isFunctionOf(
				((PartitioningNodeWithMultiFieldModulo) otherNode).multipleFieldsModuloFunction, fieldMapping)) {
			return false;
		}

		// if this node contains a "decision field", the multi-field-modulo match is enough.
		if (hasDecisionField) {
			return true;
		}

		// The modulo fields count as matched already, so the node is implied only when each
		// leading field also finds a mapped counterpart whose function it derives from. Example:
		// fields [a, m1, m2] with modulo {m1, m2} start at 2 and reach 3 only if a matches.
		int count = multipleFieldsModuloFunction.fields.length;
		for (int i = 0; i < otherNode.fields.length; i++) {
			int otherField = otherNode.fields[i];
			if (fieldMapping.containsKey(otherField)) {
				// this hierarchy must also contain the field mapped from the other hierarchy's
				// non-multi-field-modulo field.
				// and we should skip the case that the field of "this" is included in "multi-modulo"
				int index = QfsArrays.indexOf(fields, fieldMapping.get(otherField));
				if (index == -1) {
					continue;
				}
				if (!QfsArrays.contains(multipleFieldsModuloFunction.fields, fields[index])
						&& this.functions[index].isFunctionOf(otherNode.functions[i])) {
					count += 1;
				}
			}
		}
		return count == fields.length;
	}

	@Override
	protected void calculateCoordinatesForRecordsUsingDefaultPartitioningRule(int[] coordinates,
			int[] partitioningFields,
			IArrayReader record) {
		// The combined modulo value is computed once per record and reused for every modulo
		// field's slot.
		int v = HierarchicalPartitioning.encode(multipleFieldsModuloFunction.compute(record));
		for (int i = 0; i < fields.length; ++i) {
			verifyPartitioningFieldInHierarchicalPartitioning(partitioningFields, fields[i]);
			int index = QfsArrays.indexOf(partitioningFields, fields[i]);
			// The slot must still hold -2, meaning no other node has written it yet.
			verifyArrayPositionEquals(coordinates, fields[i], index, -2);
			// Indexing `functions` by i is valid here only because non-modulo fields come before
			// the modulo block.
			coordinates[index] = QfsArrays.contains(multipleFieldsModuloFunction.fields, fields[i]) ? v : HierarchicalPartitioning.encode(functions[i].compute(record.readInt(fields[i])));
		}
	}

	@Override
	public int[] calculateCoordinatesForPartialRecordsUsingDefaultPartitioningRule(int[] coordinatesWithWildCard, int[] fields, int[] knownFields, int[] knownValues, boolean fromReducedPartitioning) {
		int v;
		int[] res = Arrays.copyOf(coordinatesWithWildCard, coordinatesWithWildCard.length);
		// Values from a reduced partitioning are already coordinates, so the shared modulo value
		// is read back from the first modulo field's known value, or stays -1 when that field is
		// unknown.
		if (fromReducedPartitioning) {
			int indexInKnown = QfsArrays.indexOf(knownFields, multipleFieldsModuloFunction.fields[0]);
			v = indexInKnown != -1 ? HierarchicalPartitioning.decode(knownValues[indexInKnown]) : -1;
		} else {
			v = multipleFieldsModuloFunction.computeWithPartialRecords(knownFields, knownValues);
		}
		for (int i = 0; i < knownFields.length; i++) {
			int indexInHierarchy = QfsArrays.indexOf(fields, knownFields[i]);
			if (res[indexInHierarchy] == -1) {
				int indexInNodeFields = QfsArrays.indexOf(this.fields, knownFields[i]);
				if (QfsArrays.contains(multipleFieldsModuloFunction.fields, knownFields[i])) {
					// A -1 modulo value means the partial record could not produce it, so the
					// wildcard stays.
					res[indexInHierarchy] = v == -1 ? -1 : HierarchicalPartitioning.encode(v);
				} else {
					// A known field that this node does not partition on gets -2 instead of a
					// coordinate.
					res[indexInHierarchy] = indexInNodeFields == -1 ? -2 : HierarchicalPartitioning.encode(functions[indexInNodeFields].compute(HierarchicalPartitioning.decode(knownValues[i])));
				}
			}
		}
		return res;
	}

	@Override
	protected void getPartitioningFunctions(IntIntFunction[] functions, int[] hierarchyFields, int[] coordinates) {
		// An encoded coordinate on the first field means this node's own rule applies; otherwise
		// that coordinate is a raw dictionary value naming the child to descend into.
		int indexInHierarchy = QfsArrays.indexOf(hierarchyFields, fields[0]);
		int coordinate = coordinates[indexInHierarchy];
		if (HierarchicalPartitioning.isEncoded(coordinate)) {
			functions[indexInHierarchy] = QfsArrays.contains(multipleFieldsModuloFunction.fields, fields[0])
					? multipleFieldsModuloFunction.moduloFunc
					: this.functions[0];
			for (int i = 1; i < fields.length; i++) {
				int index = QfsArrays.indexOf(hierarchyFields, fields[i]);
				verifyPartitioningFieldInHierarchicalPartitioning(hierarchyFields, fields[i]);
				if (QfsArrays.contains(multipleFieldsModuloFunction.fields, fields[i])) {
					functions[index] = multipleFieldsModuloFunction.moduloFunc;
				} else {
					functions[index] = this.functions[i];
				}
			}
		} else {
			verifyPartitioningFieldInHierarchicalPartitioning(hierarchyFields, fields[0]);
			// The decision field keeps its value unchanged, and the child then supplies the
			// functions for the remaining fields.
			functions[indexInHierarchy] = PartitioningUtil.IdentityFunction.INSTANCE;
			assert children != null : "This node has no child node.";
			APartitioningNode childLevel = children.get(coordinate);
			assert childLevel != null : "No child node is associated with the value " + dict.read(coordinate);
			childLevel.getPartitioningFunctions(functions, hierarchyFields, coordinates);
		}
	}

	@Override
	protected void getPartitionedByValueFromCandidates(TIntList candidates, TIntSet visitedFields) {
		TIntIterator iter = candidates.iterator();
		while (iter.hasNext()) {
			int field = iter.next();
			if (visitedFields.contains(field)) {
				// if it has been visited, then there should be a match in the parent node
				continue;
			}
			// A modulo value mixes several fields, so no single field's value can be recovered
			// from it.
			if (QfsArrays.contains(multipleFieldsModuloFunction.fields, field)) {
				// fields for "MultipleFieldsModuloFunction" is not partitioned by value!
				iter.remove();
			} else {
				int index = QfsArrays.indexOf(fields, field);
				// Fields absent from this node (index -1) are removed too.
				if (index != -1 && functions[index].isInvertible()) {
					// assume invertible function is partitioned by value
				} else {
					// not partitioned by value
					iter.remove();
				}
			}
		}

		// Fields[0] is marked visited while the children run so they do not drop it, and it is
		// unmarked afterwards. Because the candidate list is shared, a removal by any child holds
		// for every child.
		if (hasDecisionField) {
			// we need to iterate through all potential sub-levels, as this field is used as a sub-level separator.
			visitedFields.add(fields[0]);
			children.forEachValue(child -> {
				child.getPartitionedByValueFromCandidates(candidates, visitedFields);
				return true;
			});
			visitedFields.remove(fields[0]);
		}
	}

	@Override
	protected APartitioningNode createReducedPartitioning(final int[] selectedFields) {
		// Without the first field no branching or partitioning remains, so the whole subtree
		// collapses to a single partition.
		if (!QfsArrays.contains(selectedFields, fields[0])) {
			return SinglePartitionPartitioningNode.INSTANCE;
		}

		TIntList selectedNodeFields = new TIntArrayList();
		List<IntIntFunction> selectedNodeFunctions = new ArrayList<>();
		for (int i = 0; i < fields.length; i++) {
			if (QfsArrays.contains(selectedFields, fields[i]) && !QfsArrays.contains(multipleFieldsModuloFunction.fields, fields[i])) {
				// we should include the `selectedFields` that is not part of the multiFieldsModuloFunction
				selectedNodeFields.add(fields[i]);
				selectedNodeFunctions.add(functions[i]);
			}
		}

		// The modulo function is kept only when all of its fields are selected, since a partial
		// set cannot compute it. Example: fields [d, a, m1, m2] with {d, m1} selected keeps only d
		// and yields a plain node.
		boolean includeMultiFieldModuloFunction = true;
		for (int fid : multipleFieldsModuloFunction.fields) {
			if (!QfsArrays.contains(selectedFields, fid)) {
				// at least one field of multipleFieldsModuloFunction is not selected.
				includeMultiFieldModuloFunction = false;
				break;
			}
		}
		if (includeMultiFieldModuloFunction) {
			selectedNodeFields.addAll(multipleFieldsModuloFunction.fields);
		}

		// Every child is reduced with the same selection, so the keys stay the same while the
		// subtrees shrink.
		TIntObjectMap<APartitioningNode> childNodes = new TIntObjectHashMap<>(children.size());
		children.forEachEntry((key, child) -> {
			childNodes.put(key, child.createReducedPartitioning(selectedFields));
			return true;
		});

		return createReducedNode(selectedNodeFields, selectedNodeFunctions, includeMultiFieldModuloFunction, childNodes);
	}

	protected APartitioningNode createReducedNode(
			TIntList selectedNodeFields,
			List<IntIntFunction> selectedNodeFunctions,
			boolean includeMultiFieldModuloFunction,
			TIntObjectMap<APartitioningNode> childNodes) {
		// The reduced node has a decision field only when this node has one and its first field is not a modulo field.
		boolean hasDecisionField = this.hasDecisionField && !selectedNodeFields.isEmpty() && !QfsArrays.contains(multipleFieldsModuloFunction.fields, selectedNodeFields.get(0));
		// Without the modulo function, an empty selection becomes a single partition and anything
		// else becomes a plain partitioning node.
		return includeMultiFieldModuloFunction ?
				new PartitioningNodeWithMultiFieldModulo(
						selectedNodeFields.toArray(),
						selectedNodeFunctions.toArray(new IntIntFunction[0]),
						new MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction(multipleFieldsModuloFunction),
						childNodes,
						dict,
						hasDecisionField) :
				selectedNodeFields.isEmpty() ? SinglePartitionPartitioningNode.INSTANCE :
						new PartitioningNode(
								selectedNodeFields.toArray(),
								selectedNodeFunctions.toArray(new IntIntFunction[0]),
								childNodes,
								dict);
	}

	@Override
	protected void calculateCoordinatesForPartitionFromAnotherPartitioningUsingDefaultPartitioningRule(int[] otherFields,
			IntIntFunction[] otherFunctions,
			int[] otherCoordinates,
			int[] partitioningFields,
			int[] thisCoordinates) {
		// Each coordinate is computed by this node's function from the other partitioning's
		// decoded coordinate and function for the same field id, so every field here is looked up
		// in otherFields.
		for (int i = 0; i < fields.length; ++i) {
			verifyPartitioningFieldInHierarchicalPartitioning(partitioningFields, fields[i]);
			int index = QfsArrays.indexOf(partitioningFields, fields[i]);
			verifyArrayPositionEquals(thisCoordinates, fields[i], index, -2);
			int indexInOtherFields = QfsArrays.indexOf(otherFields, fields[i]);
			if (QfsArrays.contains(multipleFieldsModuloFunction.fields, fields[i])) {
				thisCoordinates[index] = HierarchicalPartitioning.encode(multipleFieldsModuloFunction.moduloFunc.compute(otherFunctions[indexInOtherFields], HierarchicalPartitioning.decode(otherCoordinates[indexInOtherFields])));
			} else {
				thisCoordinates[index] = HierarchicalPartitioning.encode(functions[i].compute(otherFunctions[indexInOtherFields], HierarchicalPartitioning.decode(otherCoordinates[indexInOtherFields])));
			}
		}
	}

	@Override
	protected void toHumanString(IFieldNameSupplier fieldNameSupplier, StringBuilder sb, int indentLevel) {
		// With children, the output prints the decision field, each child under its dictionary
		// value, and then "For others" ahead of this node's own rule line.
		String indent = IntStream.range(0, indentLevel).mapToObj(i -> "\t").collect(Collectors.joining());
		String fieldName = fieldNameSupplier.apply(fields[0]);
		if (!children.isEmpty()) {
			if (sb.length() > 0) {
				sb.append(LINE_SEPARATOR);
			}
			sb.append(indent).append("Field ").append(fieldName).append(LINE_SEPARATOR);
			children.forEachEntry((key, subLevel) -> {
				sb.append(indent).append("For ").append(dict.read(key)).append(" --> ");
				subLevel.toHumanString(fieldNameSupplier, sb, indentLevel + 1);
				return true;
			});
			sb.append(indent).append("For others").append(" --> ");
		}
		// The rule line lists the leading fields' functions joined by " | ", then the modulo
		// function as its last segment.
		sb.append(IntStream.range(0, fields.length)
				.filter(i -> !QfsArrays.contains(multipleFieldsModuloFunction.fields, fields[i]))
				.mapToObj(i -> functions[i].toHumanString(fieldNameSupplier.apply(fields[i])))
				.collect(Collectors.joining(" | ")))
				.append(" | ").append(multipleFieldsModuloFunction.toHumanString(fieldNameSupplier))
				.append(LINE_SEPARATOR);
	}

	@Override
	public APartitioningNode translate(TIntIntMap fieldMapping) {
		// Children are translated recursively, and field ids are remapped before the constructor's
		// sort checks run again.
		TIntObjectMap<APartitioningNode> translatedChildren = new TIntObjectHashMap<>(children);
		translatedChildren.transformValues(node -> node.translate(fieldMapping));
		int[] translatedFields = IPartitioning.translateFields(fields, fieldMapping);
		// Only the leading range, after any decision field and before the modulo block at
		// functions.length, is re-sorted along with its functions.
		int otherFieldStart = hasDecisionField ? 1 : 0;
		int multiModuloFieldStart = this.functions.length;

		final IntIntFunction[] alignedFunctions;
		if (QfsArrays.isSorted(translatedFields, otherFieldStart, multiModuloFieldStart)) {
			alignedFunctions = this.functions;
		} else {
			// The function array is copied before sorting so that this node's own array keeps its
			// order.
			alignedFunctions =  Arrays.copyOf(this.functions, this.functions.length);
			PartitioningUtil.sortFieldsAndFunctions(translatedFields, alignedFunctions, otherFieldStart, multiModuloFieldStart);
		}
		return new PartitioningNodeWithMultiFieldModulo(
				translatedFields,
				alignedFunctions,
				multipleFieldsModuloFunction.translate(fieldMapping),
				translatedChildren,
				dict,
				hasDecisionField);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Comparing getClass means a subclass instance never equals an instance of this class.
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;
		PartitioningNodeWithMultiFieldModulo that = (PartitioningNodeWithMultiFieldModulo) o;
		return multipleFieldsModuloFunction.equals(that.multipleFieldsModuloFunction);
	}

	@Override
	public int hashCode() {
		// Combines the base hash with the modulo function, matching the fields that equals
		// compares.
		int result = super.hashCode();
		result = 31 * result + multipleFieldsModuloFunction.hashCode();
		return result;
	}
}
