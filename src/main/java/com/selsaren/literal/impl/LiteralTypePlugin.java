/*
 * Fills a plugin with one literal type per literal named by ILiteralType: the constructor builds
 * each LiteralType and passes it to add, so the whole set exists as soon as the plugin is created.
 * Types are added in three groups (scalars, date and time types, arrays), and the array group
 * repeats the content kinds of the scalars.
 */
package com.selsaren.literal.impl;

import static com.selsaren.store.Types.CONTENT_BOOLEAN;
import static com.selsaren.store.Types.CONTENT_DOUBLE;
import static com.selsaren.store.Types.CONTENT_FLOAT;
import static com.selsaren.store.Types.CONTENT_INT;
import static com.selsaren.store.Types.CONTENT_LONG;
import static com.selsaren.store.Types.CONTENT_OBJECT;
import static com.selsaren.store.Types.CONTENT_STRING;

import com.selsaren.literal.ILiteralType;
import com.syvirel.fwk.types.impl.Plugin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Date;

/**
 * <p>
 * Implementation of {@link Plugin} for instances of {@link ILiteralType}.
 * </p>
 * Each literal type is registered under its literal, which is also its parser key.
 */
public class LiteralTypePlugin extends Plugin<ILiteralType> {

	/**
	 * Constructor of {@link LiteralTypePlugin}: adds the literal types named by {@link ILiteralType}.
	 */
	public LiteralTypePlugin() {
		// Object alone gets the shorter constructor, given only its class and its literal.
		add(new LiteralType(Object.class, ILiteralType.OBJECT));
		// From here on the literal is passed both first and fourth. The third argument is false
		// for every non-array type, and the fifth is true only for boolean, int, long, float and
		// double.
		add(new LiteralType(ILiteralType.STRING, CONTENT_STRING, false, ILiteralType.STRING, false));
		add(new LiteralType(ILiteralType.BOOLEAN, CONTENT_BOOLEAN, false, ILiteralType.BOOLEAN, true));
		add(new LiteralType(ILiteralType.INT, CONTENT_INT, false, ILiteralType.INT, true));
		add(new LiteralType(ILiteralType.LONG, CONTENT_LONG, false, ILiteralType.LONG, true));
		add(new LiteralType(ILiteralType.FLOAT, CONTENT_FLOAT, false, ILiteralType.FLOAT, true));
		add(new LiteralType(ILiteralType.DOUBLE, CONTENT_DOUBLE, false, ILiteralType.DOUBLE, true));

		// The date and time types all use CONTENT_OBJECT and pass their Java class as a sixth
		// argument, which no other type here receives.
		add(new LiteralType(ILiteralType.DATE, CONTENT_OBJECT, false, ILiteralType.DATE, false, Date.class));
		add(new LiteralType(ILiteralType.LOCAL_TIME, CONTENT_OBJECT, false, ILiteralType.LOCAL_TIME, false, LocalTime.class));
		add(new LiteralType(ILiteralType.LOCAL_DATE, CONTENT_OBJECT, false, ILiteralType.LOCAL_DATE, false, LocalDate.class));
		add(new LiteralType(ILiteralType.LOCAL_DATE_TIME, CONTENT_OBJECT, false, ILiteralType.LOCAL_DATE_TIME, false, LocalDateTime.class));
		add(new LiteralType(ILiteralType.ZONED_DATE_TIME, CONTENT_OBJECT, false, ILiteralType.ZONED_DATE_TIME, false, ZonedDateTime.class));

		// Arrays are never primitive types: their content class is the array class
		add(new LiteralType(ILiteralType.OBJECT_ARRAY, CONTENT_OBJECT, true, ILiteralType.OBJECT_ARRAY, false));
		// Each array type reuses the content constant of its scalar counterpart, with the third
		// argument set to true.
		add(new LiteralType(ILiteralType.STRING_ARRAY, CONTENT_STRING, true, ILiteralType.STRING_ARRAY, false));
		add(new LiteralType(ILiteralType.BOOLEAN_ARRAY, CONTENT_BOOLEAN, true, ILiteralType.BOOLEAN_ARRAY, false));
		add(new LiteralType(ILiteralType.INT_ARRAY, CONTENT_INT, true, ILiteralType.INT_ARRAY, false));
		add(new LiteralType(ILiteralType.LONG_ARRAY, CONTENT_LONG, true, ILiteralType.LONG_ARRAY, false));
		add(new LiteralType(ILiteralType.FLOAT_ARRAY, CONTENT_FLOAT, true, ILiteralType.FLOAT_ARRAY, false));
		add(new LiteralType(ILiteralType.DOUBLE_ARRAY, CONTENT_DOUBLE, true, ILiteralType.DOUBLE_ARRAY, false));
	}
}
