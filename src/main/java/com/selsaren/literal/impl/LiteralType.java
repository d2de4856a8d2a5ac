package com.selsaren.literal.impl;

import com.selsaren.literal.ILiteralType;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.Types;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.array.impl.ArrayObjectVector;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.impl.PluginValue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

/**
 * Base class for {@link ILiteralType}.
 */
public class LiteralType extends PluginValue implements ILiteralType {

	/** Map which links a class to its corresponding default {@link ILiteralType} plugin key. */
	private static final Map<Class<?>, String> CLASS_TO_LITERAL_PLUGIN_VALUE;
	static {
		// Exact classes only: a subclass or another IVector implementation is not found here and
		// falls back to its simple name in getLiteralPluginKey.
		final Map<Class<?>,String> mapping = QfsArrays.mutableMap(
				Integer.class, INT,
				Long.class, LONG,
				Float.class, FLOAT,
				Double.class, DOUBLE,
				Boolean.class, BOOLEAN,
				String.class, STRING,
				LocalDate.class, LOCAL_DATE,
				LocalDateTime.class, LOCAL_DATE_TIME,
				LocalTime.class, LOCAL_TIME,
				Date.class, DATE,
				ZonedDateTime.class, ZONED_DATE_TIME,
				IVector.class, DOUBLE_ARRAY,
				ArrayDoubleVector.class, DOUBLE_ARRAY,
				ArrayFloatVector.class, FLOAT_ARRAY,
				ArrayIntegerVector.class, INT_ARRAY,
				ArrayLongVector.class, LONG_ARRAY,
				ArrayObjectVector.class, OBJECT_ARRAY
				);

		// Wrapped read-only so the shared static mapping cannot change after class initialization.
		CLASS_TO_LITERAL_PLUGIN_VALUE = Collections.unmodifiableMap(mapping);
	}

	/** The data type handled */
	protected final int contentType;

	/** Whether this field is an array */
	protected final boolean isArray;

	/** Whether this type is primitive */
	protected final boolean isPrimitive;

	/** The parser for this literal, associated with this type. */
	protected final String pluginParser;

	/** The type associated to this literal, as created by {@link Types#createType}. */
	protected final int type;

	/** The type literal representation. */
	protected final String literal;

	/**
	 * Class of the objects of this type
	 */
	protected final Class<?> contentClass;

	/**
	 * Create a literal type with the given properties. Its content class is derived from its type.
	 * @throws ConfigurationException if the type is both primitive and array
	 */
	public LiteralType(final String literal, final int contentType, final boolean isArray, final String pluginParser, final boolean isPrimitive) throws ConfigurationException {
		// A null content class makes the full constructor derive it from the computed type.
		this(literal, contentType, isArray, pluginParser, isPrimitive, null);
	}

	/**
	 * Create a literal type with the given properties and the given content class.
	 * When the content class is null, it is derived from the type.
	 * @throws ConfigurationException if the type is both primitive and array
	 */
	public LiteralType(final String literal, final int contentType, final boolean isArray, final String pluginParser, final boolean isPrimitive, final Class<?> contentClass) throws ConfigurationException {
		// The parser key doubles as the plugin key of this value, so key() and toString() return
		// the parser key rather than the literal.
		super(pluginParser);

		// Checked before any field is assigned, so an invalid combination never yields a
		// half-built instance.
		if (isPrimitive && isArray) {
			throw new ConfigurationException("A " + LiteralType.class.getName() + " cannot be both primitive and array.", "Please verify isPrimitive and isArray properties of the type " + this.getClass().getName());
		}

		this.pluginParser = pluginParser;
		this.contentType = contentType;
		this.literal = literal;
		this.isArray = isArray;
		this.isPrimitive = isPrimitive;
		// The three fixed flags are passed the same way for every literal type; only content type,
		// array and primitive vary.
		this.type = Types.createType(contentType, false, true, true, isArray, isPrimitive);
		// Must run after this.type is set, because the derived class is read from it.
		this.contentClass = (contentClass != null) ? contentClass : Types.getTypeClass(this.type);
	}

	/**
	 * Create an object type for the given class, using the given plugin key as parser.
	 */
	public LiteralType(final Class<?> contentClass, final String pluginKey) {
		// 128 is the object content type
		this(contentClass.getSimpleName(), 128, false, pluginKey, false, contentClass);
	}

	/**
	 * Create an object type for the given class. There is no corresponding parser.
	 */
	public LiteralType(final Class<?> contentClass) {
		// With a null parser key the plugin key of this value is also null.
		this(contentClass, null);
	}

	/**
	 * Built from the literal, so two types sharing a literal share a description.
	 */
	@Override
	public String description() {
		return this.literal + " description";
	}

	@Override
	public String getLiteral() {
		return this.literal;
	}

	@Override
	public int getContentType() {
		return this.contentType;
	}

	/**
	 * Returns the plugin name, not the literal.
	 */
	@Override
	public String toString() {
		return this.name;
	}

	@Override
	public boolean isArray() {
		return this.isArray;
	}

	@Override
	public String getParser() {
		return this.pluginParser;
	}

	/**
	 * Registry lookups go through this key, which is the parser key given at construction.
	 */
	@Override
	public String key() {
		return this.name;
	}

	@Override
	public boolean isPrimitive() {
		return this.isPrimitive;
	}

	@Override
	public Class<?> getContentClass() {
		return this.contentClass;
	}

	@Override
	public int getType() {
		return this.type;
	}

	/**
	 * Shortcut method to get a literal type from the {@link Registry}.
	 * Returns null when no data type is given.
	 */
	public static ILiteralType getType(final String dataType) {
		// Unlike checkAndGetType, a null data type gives null instead of throwing.
		return dataType == null ? null : Registry.getPlugin(ILiteralType.class).valueOf(dataType);
	}

	/**
	 * Shortcut method to get a literal type from the {@link Registry}.
	 * @throws NullPointerException if no dataType provided. 
	 */
	public static ILiteralType checkAndGetType(final String dataType) {
		// Fails fast with a message on null before the registry is queried.
		return ILiteralType.fromRegistry(Objects.requireNonNull(dataType, "No data type provided"));
	}

	/**
	 * @return The {@link ILiteralType plugin key} for a given class
	 */
	public static String getLiteralPluginKey(final Class<?> clazz) {
		// Falls back to the simple class name when the class has no mapping
		final String plugin = CLASS_TO_LITERAL_PLUGIN_VALUE.get(clazz);
		// Example: a class with no entry such as a custom Foo gives "Foo", matching the literal
		// used by the single-class constructor.
		return plugin != null ? plugin : clazz.getSimpleName();
	}
}
