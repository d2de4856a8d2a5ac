/*
 * Tests partitioning descriptions and the partitionings they build over a record of three int
 * fields: id, date and type at positions 0, 1 and 2. Descriptions come from the builder or from
 * node descriptions and are turned into partitionings through PARTITIONING_FORMAT. The tests then
 * check the partition ids of sample records, coordinates, reductions to fewer fields, greatest
 * common partitionings and implication. They also check multi-field modulos and hierarchical
 * partitionings that route on a dictionary-encoded type field. The node description tests also
 * check that building twice gives the same result and leaves the description equal to a clone
 * taken before.
 */
package com.selsaren.store.part.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.ixdaro.partition.test.impl.PartitioningChecker;
import com.selsaren.desc.impl.SimplePartitioningDescriptionBuilder;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.Types;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.IPartitioningFormat;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.store.record.impl.RecordFormat;

import gnu.trove.map.hash.TIntObjectHashMap;

/** Partitioning descriptions, the partitionings they describe, and how partitionings relate. */
public class PartitioningDescriptionTest {

	/**
	 * Shared by every test; the field positions 0, 1 and 2 are the indices the partitionings use.
	 */
	private static final RecordFormat FORMAT = new RecordFormat(new String[] {"id", "date", "type"}, Types.TYPE_INT, Types.TYPE_INT, Types.TYPE_INT);

	/** Resolves the field names through the record format */
	private static final IPartitioningFormat PARTITIONING_FORMAT = new IPartitioningFormat() {
		@Override
		public int getRecordFieldIndex(String fieldName) {
			return FORMAT.getFieldIndex(fieldName);
		}

		@Override
		public List<String> getAvailableFieldNames() {
			// Same order as FORMAT, so a name's index in this list equals its field index.
			return List.of("id", "date", "type");
		}

		@Override
		public int[] getAvailableFields() {
			return new int[] {0, 1, 2};
		}
	};

	@Test
	public void testDescribedPartitioningPartitionsRecords() {
		final IPartitioningDescription description = new SimplePartitioningDescriptionBuilder().withPartitioning("hash4(id)|value(date)").build();
		assertEquals("hash4(id) | value(date)", description.toHumanString());

		// No dictionary lookup is given here; only the hierarchical tests below supply one.
		final IPartitioning partitioning = description.toPartitioning(PARTITIONING_FORMAT, null);
		assertInstanceOf(CartesianProductPartitioning.class, partitioning);
		assertArrayEquals(new int[] {0, 1}, partitioning.getPartitioningFields());
		// id 6 mod 4 is 2 and date is 20; type does not take part, so the record of id 10 (also 2
		// mod 4) and type 1 lands in the same partition.
		final int partitionId = partitioning.getPartitionId(FORMAT.newRecord(6, 20, 0));
		assertEquals(partitionId, partitioning.getPartitionId(FORMAT.newRecord(10, 20, 1)));
		// id 7 mod 4 is 3, and date 21 differs by value, so each changes the partition.
		assertNotEquals(partitionId, partitioning.getPartitionId(FORMAT.newRecord(7, 20, 0)));
		assertNotEquals(partitionId, partitioning.getPartitionId(FORMAT.newRecord(6, 21, 0)));
		// Coordinates are per field: 6 mod 4 = 2 for id and the date value 20 itself.
		assertArrayEquals(new int[] {2, 20}, ((CartesianProductPartitioning) partitioning).getPartitionCoordinates(partitionId));
		assertTrue(partitioning.isPartitionedByValue(1));
		assertFalse(partitioning.isPartitionedByValue(0));
		assertEquals(20, partitioning.getPartitionedByValueMap(partitionId).get(1));
		// The checker gets the description and the field positions by name, and the partitioning
		// must pass its checks.
		assertTrue(partitioning.accept(new PartitioningChecker(description, Map.of("id", 0, "date", 1))));
	}

	@Test
	public void testReducedPartitioningMapsPartitionsBothWays() {
		// Modulo 4 on id and identity on date, the same as "hash4(id) | value(date)".
		final IPartitioning partitioning = new CartesianProductPartitioning(new int[] {0, 1},
				new IntIntFunction[] {PartitioningUtil.createModuloFunction(4), PartitioningUtil.IdentityFunction.INSTANCE});
		// p1 has coordinates (2, 20), p2 has (2, 21) and p3 has (1, 21), since 5 mod 4 is 1.
		final int p1 = partitioning.getPartitionId(FORMAT.newRecord(6, 20, 0));
		final int p2 = partitioning.getPartitionId(FORMAT.newRecord(6, 21, 0));
		final int p3 = partitioning.getPartitionId(FORMAT.newRecord(5, 21, 0));

		// Keeping only field 0 leaves the id modulo alone, hence a single-field partitioning.
		final PartitioningUtil.ReducedPartitioningFunction reduction = new PartitioningUtil.ReducedPartitioningFunction(partitioning, new int[] {0});
		assertInstanceOf(SinglePartitioning.class, reduction.getReducedPartitioning());
		assertEquals(2, reduction.getReducedPartitionId(p1));
		assertEquals(1, reduction.getReducedPartitionId(p3));
		// Reduced id 2 maps back to p1 and p2, both with id residue 2; sorting makes the check
		// independent of the returned order.
		assertEquals(Arrays.asList(p1, p2), Arrays.stream(reduction.getOriginalPartitionId(2).toArray()).sorted().boxed().toList());

		// Only the partitions holding the known values remain possible
		assertTrue(partitioning.canSkipPartitions(new int[] {1}));
		// Knowing date 21 leaves p2 and p3 and excludes p1, whose date is 20.
		assertEquals(Arrays.asList(p2, p3), Arrays.stream(partitioning.getPossiblePartitionIds(new int[] {1}, new int[] {21}).toArray()).sorted().boxed().toList());
	}

	@Test
	public void testGreatestCommonPartitioning() {
		final IPartitioning byHash4 = new SinglePartitioning(0, PartitioningUtil.createModuloFunction(4));
		final IPartitioning byHash6AndDate = new CartesianProductPartitioning(new int[] {0, 1},
				new IntIntFunction[] {PartitioningUtil.createModuloFunction(6), PartitioningUtil.IdentityFunction.INSTANCE});
		// The common partitioning keeps only what both imply: gcd(4, 6) = 2 on field 0, and drops
		// date because byHash4 does not partition on it.
		final IPartitioning common = PartitioningUtil.getGreatestCommonPartitioning(List.of(byHash4, byHash6AndDate), new int[] {0, 1});
		// Fields print as their positions, so id appears as 0.
		assertEquals("hash2(0)", common.toHumanString(PositionToStringFieldSupplier.INSTANCE));
		// Both imply the common partitioning: records of one partition stay together
		assertEquals(1, common.getPartitionId(byHash6AndDate, PartitioningUtil.createIdentityMapping(new int[] {0, 1}), byHash6AndDate.getPartitionId(FORMAT.newRecord(9, 3, 0))));
		// With no field allowed, only the constant partitioning is common.
		assertEquals(ConstantPartitioning.INSTANCE, PartitioningUtil.getGreatestCommonPartitioning(List.of(byHash4, byHash6AndDate), new int[0]));
		// Knowing id mod 4 fixes id mod 2, so hash4 implies hash2.
		assertTrue(common.isImpliedBy(byHash4, PartitioningUtil.createIdentityMapping(new int[] {0})));
		// Knowing id mod 6 does not fix id mod 4: ids 0 and 6 share residue 0 mod 6 but have
		// residues 0 and 2 mod 4.
		assertFalse(byHash4.isImpliedBy(byHash6AndDate, PartitioningUtil.createIdentityMapping(new int[] {0, 1})));
		assertFalse(byHash4.isImpliedBy(ConstantPartitioning.INSTANCE, PartitioningUtil.createIdentityMapping(new int[0])));
		// Every partitioning implies the constant one.
		assertTrue(ConstantPartitioning.INSTANCE.isImpliedBy(byHash4, PartitioningUtil.createIdentityMapping(new int[] {0})));

		// A hash over the same fields in another order puts records elsewhere: nothing is common
		final IPartitioning byHashOfIdDate = new MultipleFieldsModuloPartitioning(new MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction(new int[] {0, 1}, PartitioningUtil.createModuloFunction(4)));
		final IPartitioning byHashOfDateId = new MultipleFieldsModuloPartitioning(new MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction(new int[] {1, 0}, PartitioningUtil.createModuloFunction(4)));
		assertEquals(ConstantPartitioning.INSTANCE, PartitioningUtil.getGreatestCommonPartitioning(List.of(byHashOfIdDate, byHashOfDateId), new int[] {0, 1}));
	}

	@Test
	public void testMultipleFieldsModulo() {
		// Two fields given to the modulo make one hash over both fields rather than a product.
		final IPartitioningDescription description = new SimplePartitioningDescriptionBuilder().withModuloPartitioning(4, "id", "date").build();
		final IPartitioning partitioning = description.toPartitioning(PARTITIONING_FORMAT, null);
		assertInstanceOf(MultipleFieldsModuloPartitioning.class, partitioning);
		assertEquals(4, partitioning.getCardinality());
		// The records differ only by type, which is not partitioned, so they share a partition.
		assertEquals(partitioning.getPartitionId(FORMAT.newRecord(1, 2, 0)), partitioning.getPartitionId(FORMAT.newRecord(1, 2, 9)));
		assertTrue(partitioning.accept(new PartitioningChecker(description, Map.of("id", 0, "date", 1))));
		assertTrue(description.isUsedForPartitioning("date"));
		assertFalse(description.isUsedForPartitioning("type"));

		// Only one field for a multiple fields modulo is refused
		assertThrows(ConfigurationException.class, () -> new SimplePartitioningDescriptionBuilder().withMultiFieldModuloPartitioning(4, "id"));
	}

	@Test
	public void testHierarchicalPartitioning() {
		// Records of type 1 are split by id modulo 2, and records of any other type share one
		// partition.
		final IPartitioningDescription description = new SimplePartitioningDescriptionBuilder()
				.withPartitioningOn("type")
				.forValues(1).withModuloPartitioning("id", 2).end()
				.forOthers().useSinglePartition()
				.build();
		// The decision values are read through the dictionary of the field: value 1 is at position 0
		final Dictionary<Object> types = new Dictionary<>();
		types.map(1);
		// Value 5 takes position 1.
		types.map(5);
		final IPartitioning partitioning = description.toPartitioning(PARTITIONING_FORMAT, field -> types);
		assertInstanceOf(HierarchicalPartitioning.class, partitioning);
		// Type position 0 is value 1, so these go through the modulo: 2 mod 2 is 0 and 3 mod 2 is
		// 1.
		final int even = partitioning.getPartitionId(FORMAT.newRecord(2, 0, 0));
		final int odd = partitioning.getPartitionId(FORMAT.newRecord(3, 0, 0));
		assertNotEquals(even, odd);
		// id 4 is also even; date 7 does not take part.
		assertEquals(even, partitioning.getPartitionId(FORMAT.newRecord(4, 7, 0)));
		// Records of other types all go to one partition, whatever their id
		final int others = partitioning.getPartitionId(FORMAT.newRecord(2, 0, 1));
		assertEquals(others, partitioning.getPartitionId(FORMAT.newRecord(3, 0, 1)));
		assertNotEquals(even, others);
		assertNotEquals(odd, others);
		// Two partitions for type 1 plus one for all other types.
		assertEquals(3, partitioning.getCardinality());
		assertTrue(description.isUsedForPartitioning("type"));
	}

	@Test
	public void testPartitioningNodes() {
		// A value partitioning beside a modulo leaves the cardinality undefined
		final APartitioningNode byDateAndHash4 = new PartitioningNode(new int[] {1, 0},
				new IntIntFunction[] {PartitioningUtil.IdentityFunction.INSTANCE, PartitioningUtil.createModuloFunction(4)}, new TIntObjectHashMap<>(), null);
		assertEquals(-999, byDateAndHash4.accept(new PartitioningNodeWalkers.CardinalityCalculator()));

		// Nodes below a decision: a hash over (id, date) alone, and one beside a modulo on type
		final MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction hash4 = new MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction(new int[] {0, 1}, PartitioningUtil.createModuloFunction(4));
		// Filled by the call below, one function per requested field.
		final IntIntFunction[] functions = new IntIntFunction[2];
		// The node has no functions of its own, so both fields get the hash's modulo function.
		new PartitioningNodeWithMultiFieldModulo(new int[] {0, 1}, new IntIntFunction[0], hash4, new TIntObjectHashMap<>(), null, false)
				.getPartitioningFunctions(functions, new int[] {0, 1}, new int[] {HierarchicalPartitioning.encode(1), HierarchicalPartitioning.encode(1)});
		assertArrayEquals(new IntIntFunction[] {hash4.moduloFunc, hash4.moduloFunc}, functions);
		// Type gets its own modulo 2, and the hash covers id and date.
		final APartitioningNode byTypeAndHash4 = new PartitioningNodeWithMultiFieldModulo(new int[] {2, 0, 1},
				new IntIntFunction[] {PartitioningUtil.createModuloFunction(2)}, hash4, new TIntObjectHashMap<>(), null, false);
		// Keeping all three fields yields a partitioning without a decision field.
		assertFalse(byTypeAndHash4.createReducedPartitioning(new int[] {0, 1, 2}).hasDecisionField());
	}

	@Test
	public void testNodeModuloOverKeyBuildsTheSameTwice() {
		// Building the partitioning again gives the same node over the key fields and leaves the description as it was
		final PartitioningNodeWithMultiFieldModuloDescription node = new PartitioningNodeWithMultiFieldModuloDescription(new ArrayList<>(), new ArrayList<>(),
				new MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription(new ArrayList<>(), 4), true, Map.of());
		// Snapshot to check that building does not change the description.
		final PartitioningNodeWithMultiFieldModuloDescription before = node.clone();
		assertArrayEquals(new int[] {0, 1, 2}, node.toPartitioning(PARTITIONING_FORMAT, null, Set.of()).getFields());
		assertArrayEquals(new int[] {0, 1, 2}, node.toPartitioning(PARTITIONING_FORMAT, null, Set.of()).getFields());
		assertEquals(before, node);
	}

	@Test
	public void testNodeModuloOverOneKeyFieldBuildsTheSameTwice() {
		// With a single key field left, the modulo becomes a plain node on it, the same on each build, and the description stays as it was
		final PartitioningNodeWithMultiFieldModuloDescription node = new PartitioningNodeWithMultiFieldModuloDescription(new ArrayList<>(), new ArrayList<>(),
				new MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription(new ArrayList<>(), 4), true, Map.of());
		final PartitioningNodeWithMultiFieldModuloDescription before = node.clone();
		for (int i = 0; i < 2; ++i) {
			// Excluding date and type leaves id alone, so the modulo becomes a plain node on field
			// 0.
			final APartitioningNode built = node.toPartitioning(PARTITIONING_FORMAT, field -> new Dictionary<>(), Set.of("date", "type"));
			assertInstanceOf(PartitioningNode.class, built);
			assertArrayEquals(new int[] {0}, built.getFields());
		}
		assertEquals(before, node);
	}

	@Test
	public void testNodeWithOnlyMultiFieldModuloToHumanString() {
		// A node with no field of its own prints only its modulo over several fields
		final PartitioningNodeWithMultiFieldModuloDescription node = new PartitioningNodeWithMultiFieldModuloDescription(new ArrayList<>(), new ArrayList<>(),
				new MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription(List.of("id", "date"), 4), false, Map.of());
		// The text ends with the platform line separator.
		assertEquals("hash4(id, date)" + System.lineSeparator(), node.toHumanString());
	}

	@Test
	public void testDecisionNodeWithModuloOverOneKeyField() {
		// The decision field keeps routing records when the modulo over the one key field left is on a field placed before it
		final PartitioningNodeWithMultiFieldModuloDescription root = new PartitioningNodeWithMultiFieldModuloDescription(new ArrayList<>(List.of("type")),
				new ArrayList<>(List.of(IdentityFunctionDescription.INSTANCE)),
				new MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription(new ArrayList<>(), 4), true,
				Map.of(1, SinglePartitionPartitioningNodeDescription.INSTANCE));
		// Date is partitioned by value above the root node, which decides on type.
		final IPartitioningDescription description = new HierarchicalPartitioningDescription(List.of("date", "type"), List.of("date"),
				List.of(IdentityFunctionDescription.INSTANCE), root, List.of("type"));
		final Dictionary<Object> types = new Dictionary<>();
		types.map(1);
		// Value 1 takes dictionary position 0, the only value given a child.
		final IPartitioning partitioning = description.toPartitioning(PARTITIONING_FORMAT, field -> types);
		// Records of type 1 (at position 0 of the dictionary) all go to the single partition of their date, whatever their id
		assertEquals(partitioning.getPartitionId(FORMAT.newRecord(2, 0, 0)), partitioning.getPartitionId(FORMAT.newRecord(5, 0, 0)));
		// Type position 1 has no child, so these records stay split by id, and ids 2 and 5 land
		// apart.
		assertNotEquals(partitioning.getPartitionId(FORMAT.newRecord(2, 0, 1)), partitioning.getPartitionId(FORMAT.newRecord(5, 0, 1)));
	}

}
