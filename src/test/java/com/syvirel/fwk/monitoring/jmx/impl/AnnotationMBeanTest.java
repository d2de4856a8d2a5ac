/*
 * Checks that an AnnotationMBean turns an object's JmxAttribute getters into JMX attributes, its
 * JmxOperation methods into operations and its JmxChildren map into child MBeans. The nested
 * classes are the monitored objects. The tests either build an MBean and read it directly, or
 * register it with the platform MBean server and drive it through that server. The platform server
 * is shared by the whole JVM, so the registration test unregisters in a finally block to free the
 * name even when an assertion fails.
 */
package com.syvirel.fwk.monitoring.jmx.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Map;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

import com.selsaren.jmx.JmxAttribute;
import com.selsaren.jmx.JmxChildren;
import com.selsaren.jmx.JmxOperation;
import com.syvirel.fwk.IAgent;

/** JMX monitoring built from annotations. */
public class AnnotationMBeanTest {

	/** A monitored object. */
	public static class Counter {

		/**
		 * The only state: the server's set of Count and the add operation both change it, and
		 * Count and Even are both read from it, so setting 4 makes Even true and adding 3 gives 7.
		 */
		private int count;

		@JmxAttribute(desc = "The count")
		public int getCount() {
			return this.count;
		}

		/**
		 * This setter has no annotation, yet the test writes Count through the server, so it is
		 * paired with the annotated getter by name.
		 */
		public void setCount(final int count) {
			this.count = count;
		}

		/**
		 * The test reads this attribute as "Even", taken from the is-prefixed getter.
		 */
		@JmxAttribute(desc = "Whether the count is even")
		public boolean isEven() {
			return this.count % 2 == 0;
		}

		/**
		 * The test invokes it with the signature int, matching the one parameter named here.
		 */
		@JmxOperation(desc = "Adds to the count", params = { "delta" })
		public int add(final int delta) {
			return this.count += delta;
		}

		/**
		 * The outer key becomes a group node and the inner map's Leaf its child, which the test
		 * reaches two levels down.
		 */
		@JmxChildren
		public Map<String, Object> children() {
			return Map.of("group", Map.of("leaf", new Leaf()));
		}
	}

	/** A monitored child. */
	public static class Leaf {
		@JmxAttribute(desc = "A constant")
		public String getValue() {
			return "leaf value";
		}
	}

	/** A monitored object with states. */
	public static class Agent {
		@JmxAttribute(desc = "The states")
		public IAgent.State[] getStates() {
			return new IAgent.State[] { IAgent.State.STARTED };
		}
	}

	/** A settable level, its getter annotated in the subclass. */
	public static class Base {
		/**
		 * Protected so that the subclass getter can read what the inherited setter writes.
		 */
		protected int level;

		/**
		 * This setter is declared in the superclass, so the attribute built from the subclass
		 * getter is writable only if inherited methods are searched.
		 */
		public void setLevel(final int level) {
			this.level = level;
		}
	}

	/** A monitored object whose setter is inherited. */
	public static class Tuned extends Base {
		@JmxAttribute(desc = "The level")
		public int getLevel() {
			return this.level;
		}
	}

	@Test
	public void inheritedSetterMakesTheAttributeWritable() {
		assertTrue(new AnnotationMBean("Tuned", null, new Tuned()).getAttributes().get("Level").isWritable());
	}

	/**
	 * The parent wraps a plain Object with no annotations and serves only to give the child a
	 * parent; the child's enum array reads back as the names of its constants.
	 */
	@Test
	public void typedChildOfATypedParentShowsFormattedArrays() throws Exception {
		final AnnotationMBean parent = new AnnotationMBean("Parent", "parentType", null, new Object());
		final AnnotationMBean child = new AnnotationMBean("Child", "childType", parent, new Agent());
		assertEquals("childType", child.getObjectName().getKeyProperty("type"));
		assertArrayEquals(new Object[] { "STARTED" }, (Object[]) child.getAttribute("States"));
	}

	@Test
	public void annotatedObjectIsReadAndDrivenThroughTheMBeanServer() throws Exception {
		final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		final Counter counter = new Counter();
		final AnnotationMBean mbean = new AnnotationMBean("CounterTest", null, counter);
		mbean.register(server);
		try {
			final ObjectName name = mbean.getObjectName();
			assertTrue(server.isRegistered(name), String.valueOf(name));

			server.setAttribute(name, new Attribute("Count", 4));
			assertEquals(4, server.getAttribute(name, "Count"));
			assertEquals(true, server.getAttribute(name, "Even"));
			assertEquals(7, server.invoke(name, "add", new Object[] { 3 }, new String[] { int.class.getName() }));
			assertEquals(7, counter.getCount());
			// An unknown attribute yields null rather than an exception.
			assertNull(server.getAttribute(name, "Missing"), "an unknown attribute reads as null");

			final MBeanAttributeInfo[] attributes = server.getMBeanInfo(name).getAttributes();
			// Only the annotated getters become attributes, so neither the setter, the operation
			// nor the children map appears here.
			assertEquals("[Count, Even]", Arrays.toString(Arrays.stream(attributes).map(MBeanAttributeInfo::getName).toArray()));

			// The children map becomes a group node holding the leaf, registered with the parent.
			assertEquals(1, mbean.getChildren().size());
			final AnnotationMBean leaf = mbean.getChildren().get(0).getChildren().get(0);
			assertTrue(server.isRegistered(leaf.getObjectName()), String.valueOf(leaf.getObjectName()));
			assertEquals("leaf value", server.getAttribute(leaf.getObjectName(), "Value"));
		} finally {
			mbean.unregister();
		}
		// Checked after unregistering, so a leftover registration would surface here.
		assertFalse(server.isRegistered(mbean.getObjectName()));
	}
}
