/*
 * Checks that a property stored in the static PropertyRegistry reads back as int, long, double,
 * text or boolean. It also checks that clearing it brings back the defaults and makes the required
 * getters throw, that text which does not parse is refused, and that composed resolvers look up
 * sources in order. The registry and the system properties are shared by the whole JVM, so every
 * test restores them in a finally block.
 */
package com.ixdaro.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.properties.impl.DefaultPropertyResolver;
import com.ixdaro.properties.impl.IxdaRoProperty;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Properties set, read with their type, cleared, and resolved from composed sources. */
public class PropertyRegistryTest {

	/**
	 * Every test uses this one property, and its key also names the system property read in the
	 * resolver test.
	 */
	private static final IxdaRoProperty PROP = IxdaRoProperty.DIRECT_QUERY_SUB_QUERY_LIMIT;

	@Test
	public void propertiesAreSetReadAndCleared() {
		try {
			PropertyRegistry.set(PROP, "12");
			// The text "12" reads back as int 12, long 12 and double 12.0, and as the same text;
			// the default -1 is not used because a value is present.
			assertEquals(12, PropertyRegistry.getInteger(PROP, -1));
			assertEquals(12L, PropertyRegistry.getRequiredLong(PROP));
			assertEquals(12d, PropertyRegistry.getDouble(PROP, 0d));
			assertEquals("12", PropertyRegistry.getRequiredString(PROP));

			// Setting a Boolean replaces the earlier text under the same property.
			PropertyRegistry.set(PROP, Boolean.TRUE);
			assertTrue(PropertyRegistry.getRequiredBoolean(PROP));

			PropertyRegistry.clear(PROP);
			assertEquals(-1, PropertyRegistry.getInteger(PROP, -1));
			assertNull(PropertyRegistry.getString(PROP));
			// Once the property is cleared, the optional getters fall back to their default or
			// null, while a required getter throws IllegalStateException.
			assertThrows(IllegalStateException.class, () -> PropertyRegistry.getRequiredInteger(PROP));
		} finally {
			// This runs even when an assertion fails, so the value does not stay in the static
			// registry for later tests.
			PropertyRegistry.clear(PROP);
		}
	}

	@Test
	public void aValueOfTheWrongTypeIsRefused() {
		try {
			PropertyRegistry.set(PROP, "twelve");
			// The text "twelve" is neither an integer nor a boolean, so both reads throw instead
			// of returning the default.
			assertThrows(IllegalArgumentException.class, () -> PropertyRegistry.getInteger(PROP, -1));
			assertThrows(IllegalArgumentException.class, () -> PropertyRegistry.getBoolean(PROP, false));
		} finally {
			PropertyRegistry.clear(PROP);
		}
	}

	@Test
	public void composedResolversAreQueriedInOrder() {
		final String key = PROP.getKey();
		// The old value is kept so the finally block can restore it or remove the property.
		final String old = System.getProperty(key);
		try {
			System.setProperty(key, "from-system");
			// This resolver answers only POOL_SIZE_PROPERTY; for any other property it returns
			// null, and the lookup goes on to the next resolver.
			final IIxdaRoPropertyResolver first = p -> p == IxdaRoProperty.POOL_SIZE_PROPERTY ? "8" : null;
			final IIxdaRoPropertyResolver composed = IIxdaRoPropertyResolver.compose(first, new DefaultPropertyResolver());

			// POOL_SIZE_PROPERTY comes from the first resolver, PROP falls through to the system
			// property, and neither resolver finds HEALTH_TAGS_PROPERTY.
			final Map<IxdaRoProperty, Object> values = composed.fetch(List.of(
					IxdaRoProperty.POOL_SIZE_PROPERTY, PROP, IxdaRoProperty.HEALTH_TAGS_PROPERTY));
			// The missing property is left out of the map.
			assertEquals(Map.of(IxdaRoProperty.POOL_SIZE_PROPERTY, "8", PROP, "from-system"), values);
			// Composing no resolvers at all is refused.
			assertThrows(IllegalArgumentException.class, IIxdaRoPropertyResolver::compose);
		} finally {
			// The key is cleared when there was no old value, because System.setProperty does not
			// accept a null value.
			if (old == null) {
				System.clearProperty(key);
			} else {
				System.setProperty(key, old);
			}
		}
	}
}
