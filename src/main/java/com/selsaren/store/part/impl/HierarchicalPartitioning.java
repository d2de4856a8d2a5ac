/*
 * Assigns records to partitions by combining a cartesian sub-partitioning over some fields with a
 * decision tree of partitioning nodes over the remaining hierarchy fields. A partition is
 * described by one coordinate array with a slot per entry of fields: the cartesian part fills its
 * own slots, the root node fills the slots of the branch a record selects, and slots on branches
 * not taken keep FIELD_NOT_USED_VALUE. The inherited coordinatesToPartitionId dictionary turns
 * each coordinate array into a partition id. The nested visitor classes answer implication,
 * implied-partition, original-partition and greatest-common-partitioning questions against other
 * partitioning kinds, mostly by pairing the cartesian part and the root node with the other side's
 * counterparts.
 */
package com.selsaren.store.part.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.SharedDelegateDictionary;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.part.IFieldNameSupplier;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningVisitor;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.selsaren.util.IIntIntMultiMap;
import com.selsaren.util.IntIntArrayListMultiMap;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * A partitioning which has partitioning conditions like :
 * <p>
 * Target : We want to partition by {F<sub>1</sub>, F<sub>2</sub>, F<sub>3</sub>} <br>
 * Condition : if F<sub>1</sub> = 1 then divide even odd on F<sub>2</sub> otherwise concatenate on F<sub>3</sub>
 *
 */
public class HierarchicalPartitioning extends APartitioningWithCartesianAsSubPartitioning
		implements IPartitioning.IPartitioningWithMultipleSubPartitionings {

	private static final long serialVersionUID = 1L;

	/**
	 * Evaluates to -2, which keeps it apart from the -1 wildcard used by
	 * prepareCoordinatesArrayWithWildCard, from plain non-negative values, and from encoded
	 * values, which are all below -2.
	 */
	protected static final int FIELD_NOT_USED_VALUE = -1 - 1;

	/**
	 * Every partitioning field; when built through from or translate, the cartesian fields come
	 * first and the sorted hierarchy fields follow, and coordinate arrays use the same order.
	 */
	protected final int[] fields;

	protected final APartitioningNode rootPartitioningNode;

	/**
	 * The fields referenced by the decision tree, expected in ascending order (asserted in the
	 * constructor).
	 */
	protected final int[] hierarchyFields;

	/**
	 * Parallel to hierarchyFields: entry i is true when hierarchyFields[i] is among the fields the
	 * root node partitions by value; filled once in the constructor and read by
	 * isPartitionedByValueOnOtherPart.
	 */
	protected final boolean[] partitionedByValueInHierarchy;

	public HierarchicalPartitioning(CartesianSubPartitioning cartesianSubPartitioning, IWritableDictionary<int[]> coordinatesToPartitionId, APartitioningNode rootNode, int[] fields, int[] hierarchyFields) {
		super(cartesianSubPartitioning, coordinatesToPartitionId);
		this.hierarchyFields = hierarchyFields;
		this.fields = fields;
		// This check runs only when assertions are enabled; with them off an unsorted array is
		// accepted silently.
		assert (QfsArrays.isSorted(hierarchyFields)) : "Provided fields are required to be sorted";
		// A duplicate shrinks the set, e.g. fields {4, 7, 4} give a set of size 2 against a length
		// of 3, so construction fails.
		if (new TIntHashSet(fields).size() < fields.length) {
			throw new ConfigurationException(
					"Some partitioning fields used twice in defining this partitioning: " + Arrays.toString(fields),
					"A partitioning field should be used only once to declare this partitioning.");
		}

		// A root without children carries no decision rule, so the tree would add nothing to a
		// plain cartesian partitioning.
		if (rootNode.children.isEmpty()) {
			throw new ConfigurationException("The hierarchical partitioning has no decision rule.",
					"A hierarchical partitioning must have at least one decision rule based on its partitioning fields. " +
					"If your partitioning assigns only one partitioning function for each partitioning field, please use other type of partitioning.");
		}

		this.rootPartitioningNode = rootNode;
		this.partitionedByValueInHierarchy = new boolean[hierarchyFields.length];
		// Computed once so per-field lookups later are a single array read instead of a tree walk.
		final int[] partitionedByValue = rootNode.getPartitionedByValueFields(hierarchyFields);
		for (int i = 0; i < hierarchyFields.length; i++) {
			partitionedByValueInHierarchy[i] = QfsArrays.contains(partitionedByValue, hierarchyFields[i]);
		}
	}

	/**
	 * Only root node is required to create hierarchical partitioning, all the other
	 * fields are to be extracted. Root node can be accessed using {@link #getRootNode()}
	 * @param cartesianSubPartitioning the cartesian sub-partitioning
	 * @param rootNode the decision node
	 * @return an instance of this class
	 */
	public static HierarchicalPartitioning from(CartesianSubPartitioning cartesianSubPartitioning, APartitioningNode rootNode) {
		// Collects every field the tree refers to and sorts them, as the constructor expects
		// sorted hierarchy fields.
		int[] hierarchyFields = rootNode.accept(new PartitioningNodeWalkers.PartitioningFieldsRetriever()).toArray();
		Arrays.sort(hierarchyFields);
		int[] allFields = QfsArrays.concat(cartesianSubPartitioning.fields, hierarchyFields);
		// The dictionary keys are coordinate arrays, so its width is the cartesian field count
		// plus the hierarchy field count.
		return new HierarchicalPartitioning(cartesianSubPartitioning, createDefaultDictionary(cartesianSubPartitioning.fields.length + hierarchyFields.length), rootNode, allFields, hierarchyFields);
	}

	@Override
	protected int calculateCardinalityOfOtherPart() {
		// A walker computes the number of distinct outcomes the tree can produce.
		return rootPartitioningNode.accept(new PartitioningNodeWalkers.CardinalityCalculator()).intValue();
	}

	@Override
	public <T> T accept(IPartitioningVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	protected boolean canOtherPartImplyCartesianPartitioning(int[] otherFields, IntIntFunction[] otherFunctions, TIntIntMap fieldMapping, TIntSet matchedPartitioningFields) {
		return rootPartitioningNode.implies(otherFields, otherFunctions, fieldMapping, matchedPartitioningFields);
	}

	/**
	 * Constant, single and multiple-fields-modulo partitionings never imply this partitioning; a
	 * cartesian product implies it only when the same fields and functions imply both the
	 * cartesian part and the tree, and a hierarchical one only when its cartesian part and tree
	 * imply the respective parts.
	 */
	public static class HierarchicalPartitioningImplicationChecker extends APartitioningImplicationChecker<HierarchicalPartitioning> {

		public HierarchicalPartitioningImplicationChecker(HierarchicalPartitioning impliedPartitioning, TIntIntMap fieldMapping) {
			super(impliedPartitioning, fieldMapping);
		}

		@Override
		public Boolean visit(ConstantPartitioning partitioning) {
			return false;
		}

		@Override
		public Boolean visit(SinglePartitioning partitioning) {
			return false;
		}

		@Override
		public Boolean visit(MultipleFieldsModuloPartitioning partitioning) {
			return false;
		}

		@Override
		public Boolean visit(CartesianProductPartitioning partitioning) {
			int[] otherFields = partitioning.getPartitioningFields();
			IntIntFunction[] otherFunctions = partitioning.getPartitioningFunctions();
			return impliedPartitioning.cartesianPart.isImpliedBy(otherFields, otherFunctions, fieldMapping)
					&& impliedPartitioning.rootPartitioningNode.isImpliedBy(otherFields, otherFunctions, fieldMapping);
		}

		@Override
		public Boolean visit(HierarchicalPartitioning partitioning) {
			return impliedPartitioning.cartesianPart.isImpliedBy(partitioning.cartesianPart, fieldMapping)
					&& impliedPartitioning.rootPartitioningNode.isImpliedBy(partitioning.rootPartitioningNode, fieldMapping);
		}

	}

	/**
	 * Only cartesian product and hierarchical partitionings can be mapped to one of this
	 * partitioning's ids; the other kinds go through throwCannotGetImpliedPartition.
	 */
	public static class HierarchicalPartitioningImpliedPartitionRetriever extends AImpliedPartitionRetriever<HierarchicalPartitioning> {

		public HierarchicalPartitioningImpliedPartitionRetriever(HierarchicalPartitioning impliedPartitioning, TIntIntMap fieldMapping, int implyingPartitionId) {
			super(impliedPartitioning, fieldMapping, implyingPartitionId);
		}

		@Override
		public Integer visit(ConstantPartitioning partitioning) {
			return throwCannotGetImpliedPartition(partitioning);
		}

		@Override
		public Integer visit(SinglePartitioning partitioning) {
			return throwCannotGetImpliedPartition(partitioning);
		}

		@Override
		public Integer visit(CartesianProductPartitioning partitioning) {
			return impliedPartitioning.getPartitionId(partitioning, fieldMapping, implyingPartitionId);
		}

		@Override
		public Integer visit(HierarchicalPartitioning partitioning) {
			return impliedPartitioning.getPartitionId(partitioning, fieldMapping, implyingPartitionId);
		}

		@Override
		public Integer visit(MultipleFieldsModuloPartitioning partitioning) {
			return throwCannotGetImpliedPartition(partitioning);
		}
	}

	public static class HierarchicalPartitioningOriginalPartitionRetriever extends AOriginalPartitionRetriever<HierarchicalPartitioning> {

		public HierarchicalPartitioningOriginalPartitionRetriever(HierarchicalPartitioning originalPartitioning, int reducedPartitionId) {
			super(originalPartitioning, reducedPartitionId);
		}

		@Override
		public TIntSet visit(ConstantPartitioning partitioning) {
			// A constant reduction covers everything, so the result is every id from 0 up to the
			// dictionary size minus one.
			return new TIntHashSet(IntStream.range(0, originalPartitioning.coordinatesToPartitionId.size()).toArray());
		}

		@Override
		public TIntSet visit(SinglePartitioning reducedPartitioning) {
			return originalPartitioning.getOriginalPartitionIds(reducedPartitioning.getPartitioningFields(), new int[] { reducedPartitionId });
		}

		@Override
		public TIntSet visit(CartesianProductPartitioning reducedPartitioning) {
			return originalPartitioning.getOriginalPartitionIds(reducedPartitioning.getPartitioningFields(), reducedPartitioning.getPartitionCoordinates(reducedPartitionId));
		}

		@Override
		public TIntSet visit(HierarchicalPartitioning reducedPartitioning) {
			// These coordinates are still encoded, and they are passed on encoded, since only
			// not-used slots are removed below.
			int[] otherFields = reducedPartitioning.getPartitioningFields();
			int[] otherEncodedCoordinates = reducedPartitioning.getPartitionCoordinatesKnowingPartitionId(reducedPartitionId);

			// Slots the reduced partition's branch never set must not constrain the search; e.g.
			// fields [a, b, c] with coordinates [3, -2, -7] become fields [a, c] and coordinates
			// [3, -7].
			TIntList filteredFields = new TIntArrayList(otherFields.length);
			TIntList filteredCoordinates = new TIntArrayList(otherEncodedCoordinates.length);
			for (int i = 0; i < otherFields.length; i++) {
				if (otherEncodedCoordinates[i] != HierarchicalPartitioning.FIELD_NOT_USED_VALUE) {
					filteredFields.add(otherFields[i]);
					filteredCoordinates.add(otherEncodedCoordinates[i]);
				}
			}

			return originalPartitioning.getOriginalPartitionIds(filteredFields.toArray(), filteredCoordinates.toArray());
		}
	}

	/**
	 * Single and modulo partitionings are combined with this whole partitioning, while a cartesian
	 * product is only combined with the cartesian part; two hierarchical partitionings keep the
	 * tree only when they are equal and every partitioning field is a target field, otherwise only
	 * their cartesian parts are combined.
	 */
	public static class GcpCalculator extends AGreatestCommonPartitioningCalculator<HierarchicalPartitioning> {

		public GcpCalculator(HierarchicalPartitioning partitioning, TIntSet targetFields) {
			super(partitioning, targetFields);
		}

		@Override
		public IPartitioning visit(SinglePartitioning other) {
			return combine(other, partitioning);
		}

		@Override
		public IPartitioning visit(CartesianProductPartitioning other) {
			return combine(other, partitioning.cartesianPart);
		}

		@Override
		public IPartitioning visit(HierarchicalPartitioning other) {
			if (partitioning.equals(other) && targetFields.containsAll(partitioning.getPartitioningFields())) {
				return partitioning;
			}
			return combine(partitioning.cartesianPart, other.cartesianPart);
		}

		@Override
		public IPartitioning visit(MultipleFieldsModuloPartitioning other) {
			return combine(other, partitioning);
		}

		@Override
		public IPartitioning visit(AdaptivePartitioning adaptive) {
			return combine(partitioning, adaptive);
		}
	}

	/**
	 * The other side's functions are fetched per partition because in a hierarchical partitioning
	 * the functions depend on the branch that partition lies on.
	 */
	protected int getPartitionId(HierarchicalPartitioning other, final TIntIntMap fieldMapping, int otherPartitionId) {
		int[] otherCoordinates = other.getPartitionCoordinates(otherPartitionId);
		int[] otherFields = other.getPartitioningFields();
		IntIntFunction[] otherFunctions = other.getPartitioningFunctions(otherPartitionId);
		return getPartitionIdFromOtherPartitioningFunctions(otherFields, otherCoordinates, otherFunctions, fieldMapping);
	}

	/**
	 * A cartesian product uses the same functions for every partition, so no partition id is
	 * needed to fetch them.
	 */
	protected int getPartitionId(CartesianProductPartitioning other, final TIntIntMap fieldMapping, int otherPartitionId) {
		int[] otherCoordinates = other.getPartitionCoordinates(otherPartitionId);
		int[] otherFields = other.getPartitioningFields();
		IntIntFunction[] otherFunctions = other.getPartitioningFunctions();
		return getPartitionIdFromOtherPartitioningFunctions(otherFields, otherCoordinates, otherFunctions, fieldMapping);
	}

	/**
	 * Builds this partitioning's coordinates from another partition's coordinates and functions,
	 * then resolves them to an id through getOrMapPartitionId.
	 */
	protected int getPartitionIdFromOtherPartitioningFunctions(int[] otherFields, int[] otherCoordinates, IntIntFunction[] otherFunctions, final TIntIntMap fieldMapping) {
		int[] coordinates = prepareCoordinatesArray();

		cartesianPart.calculateCoordinatesUsingCoordinatesFromImplyingPartitioning(otherFields, otherFunctions, otherCoordinates, fieldMapping, coordinates);

		// The tree works in this partitioning's field ids, so the other fields are renamed through
		// fieldMapping, with -1 for fields that have no mapping.
		int[] translatedOtherFields = Arrays.stream(otherFields).map(field -> fieldMapping.containsKey(field) ? fieldMapping.get(field) : -1).toArray();
		rootPartitioningNode.calculateCoordinatesForPartitionFromAnotherPartitioning(translatedOtherFields, otherFunctions, otherCoordinates, fields, coordinates);
		return getOrMapPartitionId(coordinates);
	}

	@Override
	protected int[] prepareCoordinatesArray() {
		// Starting every slot at FIELD_NOT_USED_VALUE leaves the slots of tree branches not taken
		// marked as such after the node fills its own.
		return createCoordinatesArray(FIELD_NOT_USED_VALUE, fields.length);
	}

	@Override
	protected void calculateCoordinatesOnOtherPart(IArrayReader record, int[] coordinates) {
		// The tree reads the record's values to pick a branch and writes coordinates only into the
		// slots of fields on that branch.
		rootPartitioningNode.calculateCoordinates(record, coordinates, fields);
	}

	@Override
	public int[] getPartitioningFields() {
		return fields;
	}

	public APartitioningNode getRootNode() {
		return rootPartitioningNode;
	}

	@Override
	public int[] getPartitionCoordinates(int partitionId) {
		// Decoding turns encoded slots back into plain values; not-used slots and values that are
		// not encoded pass through unchanged.
		int[] encodedCoordinatesArray = getPartitionCoordinatesKnowingPartitionId(partitionId);
		int[] result = new int[encodedCoordinatesArray.length];
		for (int i = 0; i < encodedCoordinatesArray.length; i++) {
			result[i] = decode(encodedCoordinatesArray[i]);
		}
		return result;
	}

	/**
	 * Maps a value v to -v - 3, so 0 becomes -3 and 5 becomes -8, always below
	 * FIELD_NOT_USED_VALUE for non-negative v.
	 */
	protected static int encode(int value) {
		return -value + FIELD_NOT_USED_VALUE - 1;
	}

	protected static boolean isEncoded(int f) {
		return f < FIELD_NOT_USED_VALUE;
	}

	/**
	 * Inverse of encode: -8 gives 8 - 3 = 5; values at or above -2 are returned as they are.
	 */
	protected static int decode(int f) {
		return isEncoded(f) ? (-f + FIELD_NOT_USED_VALUE - 1) : f;
	}

	@Override
	protected boolean canSkipPartitionOnOtherPart(int[] fields) {
		// True as soon as any given field belongs to the tree; false when none does, including for
		// an empty array.
		for (int field : fields) {
			if (QfsArrays.contains(hierarchyFields, field)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean isPartitionedByValueOnOtherPart(int field) {
		// A field outside the hierarchy yields -1 and therefore false.
		int hierarchyIndex = QfsArrays.indexOf(hierarchyFields, field);
		return hierarchyIndex != -1 && partitionedByValueInHierarchy[hierarchyIndex];
	}

	@Override
	public TIntIntMap getPartitionedByValueMap(int partitionId) {
		TIntIntMap result = new QIntIntHashMap();
		int[] coordinates = getPartitionCoordinatesKnowingPartitionId(partitionId);
		IntIntFunction[] functions = getPartitioningFunctions(partitionId);
		for (int i = 0; i < fields.length; i++) {
			// A null function means the partition's branch does not use that field, so only fields
			// with an invertible function on that branch map to a value.
			if (functions[i] != null && functions[i].isInvertible()) {
				result.put(fields[i], decode(coordinates[i]));
			}
		}
		return result;
	}

	@Override
	public TIntList getPartitionedByValueFields(int partitionId) {
		TIntList result = new TIntArrayList();
		IntIntFunction[] functions = getPartitioningFunctions(partitionId);
		for (int i = 0; i < fields.length; i++) {
			if (functions[i] != null && functions[i].isInvertible()) {
				result.add(fields[i]);
			}
		}
		return result;
	}

	@Override
	public boolean canDropPartition(IIntIntMultiMap<TIntList> removeCondition) {
		// A remove condition on a cartesian field can only match whole partitions when that field
		// is partitioned by value.
		for (int fid : cartesianPart.fields) {
			if (removeCondition.containsKey(fid) && !cartesianPart.checkFieldPartitionedByValue(fid)) {
				return false;
			}
		}

		IIntIntMultiMap<TIntList> conditionOnHierarchyFields = new IntIntArrayListMultiMap(-1);
		// Conditions on hierarchy fields are forwarded to the tree; a condition on a field that is
		// in neither part rules out dropping; conditions on cartesian fields were settled by the
		// loop above.
		for (int fid : removeCondition.keys()) {
			if (QfsArrays.contains(hierarchyFields, fid)) {
				conditionOnHierarchyFields.put(fid, removeCondition.get(fid));
			} else if (!QfsArrays.contains(this.cartesianPart.fields, fid)) {
				return false;
			}
		}

		return rootPartitioningNode.canDropPartition(conditionOnHierarchyFields);
	}

	@Override
	protected int[] prepareCoordinatesArrayWithWildCard() {
		// -1 marks a wildcard coordinate
		return createCoordinatesArray(-1, fields.length);
	}

	@Override
	protected TIntSet getPartitionIdsForPartialRecord(int[] fields, int[] values, int[] coordinatesWithWildcard) {
		return rootPartitioningNode.accept(new PartitioningNodeWalkers.MatchedPartitionIdsRetriever(this, fields, values, coordinatesWithWildcard));
	}

	public TIntSet getOriginalPartitionIds(int[] reducedPartitioningFields, int[] reducedPartitionCoordinates) {
		int[] coordinatesWithWildcard = prepareCoordinatesArrayWithWildCard();
		// The cartesian part fills the slots it can derive from the reduced coordinates; the rest
		// stay wildcards and the walker enumerates the tree branches that match.
		cartesianPart.calculateCoordinatesForPartialRecord(reducedPartitioningFields, reducedPartitionCoordinates, coordinatesWithWildcard);
		return rootPartitioningNode.accept(new PartitioningNodeWalkers.OriginalPartitionIdsRetriever(this, reducedPartitioningFields, reducedPartitionCoordinates, coordinatesWithWildcard));
	}

	@Override
	public int[] canBeReduced(int[] selectedFields) {
		if (selectedFields.length == 0) {
			return null;
		}

		// If the first hierarchical field is not included, the partitioning cannot be present
		final TIntList reductionFields = new TIntArrayList();
		// Each selected cartesian field can be kept on its own.
		for (int selectedField : selectedFields) {
			if (QfsArrays.contains(cartesianPart.fields, selectedField)) {
				reductionFields.add(selectedField);
			}
		}

		// Tree fields are kept only as a prefix: with root fields [5, 7, 9] and selection {5, 9},
		// only 5 is added because 7 is missing and the loop stops there.
		for (int hierarchicalField : rootPartitioningNode.fields) {
			if (!QfsArrays.contains(selectedFields, hierarchicalField)) {
				break;
			}
			reductionFields.add(hierarchicalField);
		}

		// Null tells the caller that no reduction exists for the selection.
		return reductionFields.isEmpty() ? null : reductionFields.toArray();
	}

	@Override
	public IPartitioning createReducedPartitioning(int[] selectedFields) {
		final APartitioningWithMultipleStandalonePartitionings.PartitioningReductionResult reducedStandalone = cartesianPart.reducePartitioning(selectedFields);
		// The tree is reduced only when its first field is selected; otherwise only the cartesian
		// part survives.
		final APartitioningNode reducedNode = QfsArrays.contains(selectedFields, rootPartitioningNode.fields[0])
				? rootPartitioningNode.createReducedPartitioning(selectedFields) : null;

		if (reducedNode == null) {
			return reducedStandalone.toPartitioning();
		} else if (reducedNode.children.isEmpty()) {
			for (int i = 0; i < reducedNode.fields.length; i++) {
				if (reducedNode.functions[i].getCardinality() != 1) {
					reducedStandalone.addPartitioning(reducedNode.fields[i], reducedNode.functions[i]);
				}
			}
			return reducedStandalone.toPartitioning();
		}

		// An empty standalone result uses the shared EMPTY_INSTANCE; from then rebuilds the field
		// list and dictionary from the reduced tree.
		final CartesianSubPartitioning reducedStandalonePartitioning =
				reducedStandalone.fields.size() == 0 ? CartesianSubPartitioning.EMPTY_INSTANCE
						: new CartesianSubPartitioning(reducedStandalone.getFields(), reducedStandalone.getFunctions());
		return from(reducedStandalonePartitioning, reducedNode);
	}

	@Override
	public HierarchicalPartitioning translate(TIntIntMap fieldMapping) {
		int[] translatedFields = IPartitioning.translateFields(cartesianPart.fields, fieldMapping);
		boolean needSortingCartesianFields = !QfsArrays.isSorted(translatedFields);
		final IntIntFunction[] alignedFunctions;
		if (needSortingCartesianFields) {
			// The copy keeps the sort from reordering the original cartesian functions while it
			// keeps each function aligned with its translated field.
			alignedFunctions = Arrays.copyOf(cartesianPart.functions, cartesianPart.functions.length);
			PartitioningUtil.sortFieldsAndFunctions(translatedFields, alignedFunctions, 0, translatedFields.length);
		} else {
			alignedFunctions = cartesianPart.functions;
		}
		int[] hierarchyFields = IPartitioning.translateFields(this.hierarchyFields, fieldMapping);
		boolean needSortingHierarchyFields = !QfsArrays.isSorted(hierarchyFields);
		if (needSortingHierarchyFields) {
			Arrays.sort(hierarchyFields);
		}
		int[] allFields = QfsArrays.concat(translatedFields, hierarchyFields);
		IWritableDictionary<int[]> dictionary;
		// If neither field group needs reordering, coordinate positions are unchanged and the
		// dictionary is reused; otherwise its keys are rewritten from the old field order to the
		// new one.
		if (!needSortingCartesianFields && !needSortingHierarchyFields) {
			dictionary = coordinatesToPartitionId;
		} else {
			dictionary = PartitioningUtil.translateDictionary(coordinatesToPartitionId, fields, allFields, fieldMapping);
		}
		return new HierarchicalPartitioning(
				new CartesianSubPartitioning(translatedFields, alignedFunctions),
				SharedDelegateDictionary.share(dictionary),
				rootPartitioningNode.translate(fieldMapping),
				allFields,
				hierarchyFields);
	}

	@Override
	protected void getHumanStringOfOtherPart(StringBuilder sb, IFieldNameSupplier fieldNameSupplier) {
		rootPartitioningNode.toHumanString(fieldNameSupplier, sb, 0);
	}

	public IntIntFunction[] getPartitioningFunctions(int partitionId) {
		// Copying to fields.length puts the cartesian functions in the first slots and null in the
		// hierarchy slots; the tree then fills the slots of the branch given by the partition's
		// coordinates.
		IntIntFunction[] functions = Arrays.copyOf(cartesianPart.getPartitioningFunctions(), fields.length);
		int[] coordinates = getPartitionCoordinatesKnowingPartitionId(partitionId);
		rootPartitioningNode.getPartitioningFunctions(functions, fields, coordinates);
		return functions;
	}

	@Override
	public int hashCode() {
		// Uses the same three members as equals, so equal instances hash alike; the dictionary and
		// hierarchyFields are left out of both.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cartesianPart == null) ? 0 : cartesianPart.hashCode());
		result = prime * result + Arrays.hashCode(fields);
		result = prime * result + ((rootPartitioningNode == null) ? 0 : rootPartitioningNode.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final HierarchicalPartitioning other = (HierarchicalPartitioning) obj;
		if (cartesianPart == null) {
			if (other.cartesianPart != null)
				return false;
		} else if (!cartesianPart.equals(other.cartesianPart))
			return false;
		if (!Arrays.equals(fields, other.fields))
			return false;
		if (rootPartitioningNode == null) {
			if (other.rootPartitioningNode != null)
				return false;
		} else if (!rootPartitioningNode.equals(other.rootPartitioningNode))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Fields are named by position, so the text does not depend on any field name supplier.
		return this.getClass().getSimpleName() + "{" + toHumanString(PositionToStringFieldSupplier.INSTANCE) + "}";
	}

}
