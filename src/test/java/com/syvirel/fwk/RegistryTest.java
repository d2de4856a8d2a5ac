/*
 * Finds plugin values through the registry by the name of an implementation, by a key with
 * parameters, and as extended plugin values built from arguments. Unknown keys and wrong arguments
 * throw. A contribution provider set on the registry adds a parser under the string key, and after
 * the provider is reset to null, the default parser under that key is used again.
 */
package com.syvirel.fwk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.contributions.impl.ContributionProvider;
import com.syvirel.fwk.contributions.impl.PluginValueContribution;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.ILogicalCondition;
import com.syvirel.fwk.filtering.impl.EqualCondition;
import com.syvirel.fwk.filtering.impl.OrCondition;
import com.syvirel.fwk.format.IParser;
import com.syvirel.fwk.format.impl.IntParser;
import com.syvirel.fwk.types.impl.PluginValue;

import org.junit.jupiter.api.Test;

/** Plugins, variable plugin values and extended plugins found through the registry and its contributions. */
public class RegistryTest {

	/** A parser contributed by a provider. */
	public static class UpperCaseParser extends PluginValue implements IParser<String> {

		@Override
		public String parse(CharSequence sequence) {
			// Upper-cases the text, so the test can tell this parser from the default string
			// parser.
			return sequence.toString().toUpperCase();
		}

		@Override
		public Object key() {
			// The key under which the registry finds this value once the provider is set.
			return "string";
		}

		@Override
		public String description() {
			return "upper case parser";
		}
	}

	@Test
	public void testPluginsAndExtendedPlugins() {
		// The plugin of an interface is found by the name of its implementation
		final IParser<?> intParser = Registry.getPluginValue(IParser.class, "int");
		assertInstanceOf(IntParser.class, intParser);
		assertEquals(42, intParser.parse("42"));
		// The plugin also accepts integer as a valid key, though the lookup above used int.
		assertTrue(Registry.getPlugin(IParser.class).isValid("integer"));

		// A key carrying parameters is parsed by the variable plugin values
		final IParser<?> vectorParser = Registry.getPluginValue(IParser.class, "vector[double,2]");
		assertArrayEquals(new double[] {1.5, 2}, (double[]) vectorParser.parse("1.5;2"));
		final IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
				() -> Registry.getPluginValue(IParser.class, "nothing"));
		// The error lists the keys that are available.
		assertTrue(unknown.getMessage().contains("Available ones are"), unknown.getMessage());

		// An extended plugin creates its values with the given arguments
		final ICondition or = Registry.createExtendedPluginValue(ILogicalCondition.class, ILogicalCondition.OR,
				(Object) new ICondition[] {new EqualCondition(1), new EqualCondition(2)});
		// The array is cast to Object so the varargs call receives it as one argument; the OR of
		// equal-to-1 and equal-to-2 holds for 2 and fails for 3.
		assertInstanceOf(OrCondition.class, or);
		assertTrue(or.evaluate(2));
		assertFalse(or.evaluate(3));
		assertThrows(IxdaRoRuntimeException.class,
				() -> Registry.createExtendedPluginValue(ILogicalCondition.class, "XOR"));
		// NOT is given a string where a condition is expected.
		assertThrows(IxdaRoRuntimeException.class,
				() -> Registry.createExtendedPluginValue(ILogicalCondition.class, ILogicalCondition.NOT, "not a condition"));
	}

	@Test
	public void testContributionsOfAProviderComeFirst() {
		try {
			final ContributionProvider provider = new ContributionProvider();
			provider.contribute(new PluginValueContribution(IParser.class, UpperCaseParser.class));
			Registry.setContributionProvider(provider);
			assertEquals("ABC", Registry.getPluginValue(IParser.class, "string").parse("abc"));
			// The default contributions are still there
			assertEquals(7, Registry.getPluginValue(IParser.class, "int").parse("7"));
		} finally {
			// The registry's provider is static; resetting it here keeps later tests on the
			// default contributions.
			Registry.setContributionProvider(null);
		}
		// With the provider gone, the default string parser leaves the text unchanged.
		assertEquals("abc", Registry.getPluginValue(IParser.class, "string").parse("abc"));
	}
}
