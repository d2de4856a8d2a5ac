package com.selsaren.literal;

import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IPluginValue;

/**
 * Contract for literal types
 * @see ILiteralTypeParser
 */
public interface ILiteralType extends IPluginValue {

	/* --- Constants --- */

	/** Literal type for general objects */
	public static final String OBJECT = "Object";

	/** Literal type for strings */
	public static final String STRING = "string";

	/** Literal type for booleans */
	public static final String BOOLEAN = "boolean";

	/** Literal type for integers */
	public static final String INT = "int";

	/** Literal type for long integers */
	public static final String LONG = "long";

	/** Literal type for float */
	public static final String FLOAT = "float";

	/** Literal type for doubles */
	public static final String DOUBLE = "double";

	/** Literal type for dates */
	public static final String DATE = "date[yyyyMMdd]";

	/** Literal type for local times */
	public static final String LOCAL_TIME = "localTime[HH:mm[:ss][.SSS]]";

	/** Literal type for local dates */
	public static final String LOCAL_DATE = "localDate[yyyy-MM-dd]";

	/** Literal type for local dates and times */
	public static final String LOCAL_DATE_TIME = "localDateTime[yyyy-MM-dd[[]['T']HH:mm[:ss][.SSS]]]";

	/** Literal type for zoned dates and times */
	public static final String ZONED_DATE_TIME = "zonedDateTime[yyyy-MM-dd['T'][[]HH:mm[:ss][.SSS]][XXX]['['VV']']]";

	/** Literal type for array of objects */
	public static final String OBJECT_ARRAY = "Object[]";

	/** Literal type for array of strings */
	public static final String STRING_ARRAY = "string[]";

	/** Literal type for array of booleans */
	public static final String BOOLEAN_ARRAY = "boolean[]";

	/** Literal type for array of integers */
	public static final String INT_ARRAY = "int[]";

	/** Literal type for array of long integers */
	public static final String LONG_ARRAY = "long[]";

	/** Literal type for array of float */
	public static final String FLOAT_ARRAY = "float[]";

	/** Literal type for array of doubles */
	public static final String DOUBLE_ARRAY = "double[]";

	/* --- Methods --- */

	/**
	 * Get the literal representation of the type value. This representation must
	 * be parseable, usually using a data format that the {@link ILiteralTypeParser}
	 * associated with this type value knows. It has to be unique for all the
	 * registered literal types, a such the {@link #key()} could be the same as the literal
	 * with the constraint that a constant does not contain any white space.
	 *
	 * @return The literal descriptor of the type value, or name of the data type.
	 */
	String getLiteral();

	/**
	 * Get the content type id (see {@link Types}), i.e. the basic type of the elements
	 * contained in a vector of this data value, or the basic type of this field if the
	 * value is a single object.
	 *
	 * @return the content type.
	 */
	int getContentType();

	/**
	 * Return whether the value stored is an array.
	 * @return True if the field is an array, false otherwise.
	 */
	boolean isArray();

	/**
	 * Get whether the value stored is a primitive type or not.
	 * @return True if the value stored is a primitive type, false otherwise.
	 */
	boolean isPrimitive();

	/**
	 * Get the parser associated with this type.
	 * @return the parser associated with this type.
	 */
	String getParser();

	/* --- Utilities --- */

	/**
	 * @return The class of an object instance of this type value, or the content class, if the value is an array.
	 */
	Class<?> getContentClass();

	/**
	 * Get the unique type ({@link Types}) id for class corresponding to this type value.
	 * @return the type.
	 */
	int getType();

	/**
	 * Gets the {@link ILiteralType} associated with the key from the {@link Registry}.
	 *
	 * @param key the literal plugin key to retrieve.
	 * @return the literal type
	 */
	static ILiteralType fromRegistry(String key) {
		// Looks up the plugin value by key; the key is expected to be the literal, which must
		// contain no white space.
		return Registry.getPluginValue(ILiteralType.class, key);
	}

}
