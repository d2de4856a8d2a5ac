/*
 * Builds memory statistic trees through their builders. It checks that a parent's retained
 * off-heap and on-heap sizes add its own footprint to those of its children, that children link
 * back to the parent and can be found by name, and that a visitor dispatches on the statistic's
 * class. It also covers typed attribute accessors, the text form of scalar and array attributes,
 * and the refusal of a statistic built without creator classes.
 */
package com.selsaren.monitoring.statistic.memory.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.tech.monitoring.internal.AttributeTypes;
import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.selsaren.monitoring.statistic.impl.IntegerStatisticAttribute;
import com.selsaren.monitoring.statistic.impl.LongArrayStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.visitor.IMemoryStatisticVisitor;

/** Memory statistics. */
public class MemoryStatisticTest {

	@Test
	public void statisticTreeSumsTheRetainedMemoryOfItsChildren() {
		final IMemoryStatistic chunk = new ChunkStatistic.Builder()
				.withCreatorClasses(Integer.class)
				.withName("Chunk")
				.withMemoryFootPrint(4096, 64)
				.withAttribute("chunkId", 7L)
				.build();
		// No name is given, so the dictionary is named after its creator classes, joined by a
		// comma.
		final IMemoryStatistic dictionary = new DictionaryStatistic.Builder()
				.withCreatorClasses(String.class, Long.class)
				.withMemoryFootPrint(0, 1000)
				.build();
		final IMemoryStatistic store = new DefaultMemoryStatistic.Builder()
				.withCreatorClasses(Object.class)
				.withMemoryFootPrint(10, 20)
				.withChildren(chunk, dictionary)
				.build();

		// withMemoryFootPrint takes off-heap bytes first, then on-heap bytes, and retained sizes
		// add up the subtree: 10 + 4096 + 0 = 4106 off heap and 20 + 64 + 1000 = 1084 on heap.
		assertEquals(4106, store.getRetainedOffHeap());
		assertEquals(1084, store.getRetainedOnHeap());
		// Building the parent with withChildren sets each child's parent.
		assertSame(store, chunk.getParent());
		assertSame(chunk, store.getChildByName("Chunk"));
		assertSame(dictionary, store.getChildByName("java.lang.String,java.lang.Long"), "named after its creator classes");
		// An unknown child name gives null rather than an exception.
		assertNull(store.getChildByName("Missing"));
		assertEquals(7L, ((ChunkStatistic) chunk).getChunkId());

		// The attributes stay modifiable, as callers annotate the statistics of their children.
		store.getAttributes().put("field", new IntegerStatisticAttribute(3));
		// getAttributes hands back the live map, so the put made just above is visible through
		// getAttribute.
		assertEquals(3, store.getAttribute("field").asInt());

		final IMemoryStatisticVisitor<String> visitor = new NameVisitor();
		// accept calls the visit overload for the statistic's own class: ChunkStatistic reaches
		// the chunk overload, and DefaultMemoryStatistic reaches the default one.
		assertEquals("chunk 7", chunk.accept(visitor));
		assertEquals("default", store.accept(visitor));
	}

	@Test
	public void aStatisticNeedsItsCreatorClass() {
		// A builder given a name but no creator classes fails when it builds.
		assertThrows(IxdaRoRuntimeException.class, () -> new DefaultMemoryStatistic.Builder().withName("orphan").build());
	}

	@Test
	public void attributesAreReadWithTheAccessorOfTheirType() {
		final IStatisticAttribute count = new IntegerStatisticAttribute(5);
		assertEquals(AttributeTypes.TYPE_INT, count.getType());
		assertEquals("5", count.asText());
		// Each attribute answers only the accessor of its own type, so an int attribute refuses
		// asLong.
		assertThrows(UnsupportedOperationException.class, count::asLong);

		final IStatisticAttribute addresses = new LongArrayStatisticAttribute(new long[] { 1L, 2L });
		assertEquals(true, addresses.isArray());
		// The array attribute's type code keeps the long content type alongside the array flag.
		assertEquals(AttributeTypes.CONTENT_LONG, AttributeTypes.getContentType(addresses.getType()));
		assertEquals("[1, 2]", addresses.asText());

		// withAttribute given several booleans builds an array attribute, and given one string
		// builds a scalar one, as their text forms show.
		final IMemoryStatistic withAttributes = new DefaultMemoryStatistic.Builder()
				.withCreatorClasses(Object.class)
				.withAttribute("flags", true, false)
				.withAttribute("name", "x")
				.build();
		assertEquals("[true, false]", withAttributes.getAttribute("flags").asText());
		assertEquals("x", withAttributes.getAttribute("name").asText());
		// The direct footprint of an array of 3 longs is 3 × 8 bytes = 24.
		assertEquals(24, AMemoryStatistic.arrayDirectFootPrint(AttributeTypes.TYPE_LONG, 3));
	}

	/**
	 * Each overload returns a fixed label so the test can tell which one accept picked; only the
	 * chunk overload reads its argument.
	 */
	private static final class NameVisitor implements IMemoryStatisticVisitor<String> {
		@Override
		public String visit(final DefaultMemoryStatistic statistic) {
			return "default";
		}

		@Override
		public String visit(final IMemoryStatistic statistic) {
			return "any";
		}

		@Override
		public String visit(final ChunkSetStatistic statistic) {
			return "chunk set";
		}

		@Override
		public String visit(final ChunkStatistic statistic) {
			return "chunk " + statistic.getChunkId();
		}

		@Override
		public String visit(final ReferenceStatistic statistic) {
			return "reference";
		}

		@Override
		public String visit(final IndexStatistic statistic) {
			return "index";
		}

		@Override
		public String visit(final DictionaryStatistic statistic) {
			return "dictionary";
		}
	}
}
