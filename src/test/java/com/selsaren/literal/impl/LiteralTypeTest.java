/*
 * Checks how a literal type is built from a plugin key, a content type, an array flag, a parser
 * name and a final flag, and how its type code decodes through Types. It then looks up registered
 * types by key and plugin keys by Java class.
 */
package com.selsaren.literal.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.selsaren.literal.ILiteralType;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.Types;
import com.selsaren.vector.array.impl.ArrayDoubleVector;

/** Literal types, their type codes and plugin keys. */
public class LiteralTypeTest {

	@Test
	public void testLiteralTypes() {
		// With the array flag off, the type code reads back as the int content type, nullable and
		// primitive.
		final LiteralType intType = new LiteralType(ILiteralType.INT, Types.CONTENT_INT, false, "int", true);
		assertEquals("int", intType.key());
		assertEquals(Types.CONTENT_INT, Types.getContentType(intType.getType()));
		assertTrue(Types.isNullable(intType.getType()));
		assertTrue(Types.isPrimitive(intType.getType()));

		// With the array flag on, the code reads as an array and not as primitive, though its
		// content type is double.
		final LiteralType doubles = new LiteralType(ILiteralType.DOUBLE_ARRAY, Types.CONTENT_DOUBLE, true, "double[]", false);
		assertTrue(Types.isArray(doubles.getType()));
		assertFalse(Types.isPrimitive(doubles.getType()));

		// Construction validates the key; the key "bad", given with int content and the array flag
		// on, is rejected.
		assertThrows(ConfigurationException.class, () -> new LiteralType("bad", Types.CONTENT_INT, true, "bad", true));
		// A vector class maps to the double array key and String to the string key, while
		// StringBuilder comes back as its simple name.
		assertEquals(ILiteralType.DOUBLE_ARRAY, LiteralType.getLiteralPluginKey(ArrayDoubleVector.class));
		assertEquals("StringBuilder", LiteralType.getLiteralPluginKey(StringBuilder.class));
		assertEquals(ILiteralType.STRING, LiteralType.getLiteralPluginKey(String.class));
	}

	@Test
	public void testRegisteredTypes() {
		// The registered long type carries the primitive long class and the parser key "long".
		final ILiteralType longType = LiteralType.getType(ILiteralType.LONG);
		assertEquals(long.class, longType.getContentClass());
		assertEquals("long", longType.getParser());
		assertEquals(double[].class, LiteralType.checkAndGetType(ILiteralType.DOUBLE_ARRAY).getContentClass());
		assertThrows(IllegalArgumentException.class, () -> LiteralType.checkAndGetType("unknown"));
	}

}
