/*
 * Reads and writes bean properties through Property, and compiles them into a property class bound
 * to the bean class. Compiled properties are reused for the same class. Paths chain properties
 * with a slash, index into lists and read map keys. A property with no setter refuses writes, a
 * failed lookup of a missing getter is thrown again on each read, and a bare slash is refused.
 */
package com.syvirel.fwk.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.ICompiledProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Bean properties compiled into classes reading and writing the bean. */
public class PropertyTest {

	/** A bean. */
	public static class Trade {

		private double amount;
		/**
		 * Holds a and b, so index 1 and last() both read b.
		 */
		private final List<String> tags = new ArrayList<>(List.of("a", "b"));

		public double getAmount() {
			return amount;
		}

		public void setAmount(double amount) {
			this.amount = amount;
		}

		public List<String> getTags() {
			return tags;
		}

		/**
		 * Has no setter, so the property is read only.
		 */
		public String getId() {
			return "T1";
		}
	}

	@Test
	public void testCompiledBeanProperty() {
		final Trade trade = new Trade();
		final Property amount = new Property("amount");
		// Writes through the setter; the read back gives the same value.
		amount.setValue(trade, 12.5);
		assertEquals(12.5, trade.getAmount());
		assertEquals(12.5, amount.getValue(trade));

		final ICompiledProperty<Trade> compiled = amount.compileFor(Trade.class);
		// The same class gives back the same compiled instance.
		assertSame(compiled, amount.compileFor(Trade.class));
		assertEquals(Trade.class, compiled.getTargetClass());
		assertTrue(compiled instanceof CompiledProperty);

		// A chain: a property of a property
		assertEquals("b", new Property("tags/1").getValue(trade));
		assertEquals("b", new Property("tags/last()").getValue(trade));
		final Map<String, Object> map = new HashMap<>(Map.of("key", 3));
		// On a map, the property name is read as a key.
		assertEquals(3, new Property("key").getValue(map));
	}

	@Test
	public void testErrors() {
		final Trade trade = new Trade();
		// No setter: read only
		final Property id = new Property("id");
		assertEquals("T1", id.getValue(trade));
		assertThrows(UnsupportedOperationException.class, () -> id.setValue(trade, "T2"));

		// No getter: the failure is kept and thrown again
		final Property missing = new Property("missing");
		final IxdaRoRuntimeException first = assertThrows(IxdaRoRuntimeException.class, () -> missing.getValue(trade));
		assertThrows(IxdaRoRuntimeException.class, () -> missing.getValue(trade));
		assertTrue(first.getMessage().contains("missing"), first.getMessage());
		// A path made of the separator alone is refused at construction.
		assertThrows(IllegalArgumentException.class, () -> new Property("/"));
	}
}
