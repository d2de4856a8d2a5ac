/*
 * Checks how FieldType derives one type from another: the array of an element type, the element of
 * an array, and the nullable and dictionary variants. The results are compared with the
 * StandardTypes constants. It also checks that building or checking a type refuses a default value
 * that is missing or of another class than the type's.
 */
package com.ixdaro.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.store.ConfigurationException;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.TypeValues;
import com.selsaren.store.Types;

import org.junit.jupiter.api.Test;

/** The field types of the discovered columns: their derivations and the consistency rule. */
public class FieldTypeTest {

	@Test
	public void typesAreDerivedFromEachOther() {
		// A non-nullable long type with default 7; toArray maps it to the standard long array
		// type, whose global default is null.
		final IFieldType longType = FieldType.of(Types.TYPE_LONG, long.class, 7L);
		final IFieldType array = FieldType.toArray(longType);
		assertEquals(StandardTypes.LONG_ARRAY, array);
		assertEquals(ExtendedContentType.LONG_ARRAY, array.getContentType());
		assertNull(TypeValues.getGlobalDefaultValue(array));

		// The element type of a double array is a non-nullable double with default 0; a type that
		// is not an array has no element type and is refused.
		final IFieldType inner = FieldType.resolveArrayInnerType(StandardTypes.DOUBLE_ARRAY);
		assertEquals(FieldType.of(Types.TYPE_DOUBLE, double.class, 0d), inner);
		assertFalse(inner.isNullable());
		assertThrows(IllegalArgumentException.class, () -> FieldType.resolveArrayInnerType(longType));

		// Making the long type nullable drops its default 7 and gives the standard nullable long.
		final IFieldType nullable = FieldType.setNullable(longType);
		assertEquals(StandardTypes.NULLABLE_LONG, nullable);
		assertNull(nullable.getDefaultValue());
		// The dictionary variant of the timestamp type has a dictionary data type.
		assertTrue(Types.isDictionary(FieldType.dictionarize(StandardTypes.TIMESTAMP).getDataType()));
		assertEquals(TypeValues.GLOBAL_DEFAULT_LOCAL_DATETIME, TypeValues.getGlobalDefaultValue(StandardTypes.LOCAL_DATE_TIME));
	}

	@Test
	public void aDefaultValueMustFitTheType() {
		// A non-nullable type needs a default value, of its class.
		assertThrows(ConfigurationException.class, () -> FieldType.of(Types.TYPE_LONG, long.class, null));
		// Refused because the default "7" is a String, not a long.
		assertThrows(ConfigurationException.class, () -> FieldType.of(Types.TYPE_LONG, long.class, "7"));
		// Refused because the int data type does not fit the long class.
		assertThrows(ConfigurationException.class, () -> FieldType.of(Types.TYPE_INT, long.class, 7));
		assertThrows(ConfigurationException.class,
				() -> FieldType.checkConsistency(Types.TYPE_OBJECT_NOT_NULLABLE, java.time.Instant.class, "now"));
		// A nullable data type with a fitting default passes the check without throwing.
		FieldType.checkConsistency(Types.TYPE_LONG_NULLABLE, long.class, 7L);
	}
}
