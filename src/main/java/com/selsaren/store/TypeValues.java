package com.selsaren.store;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.type.IFieldType;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;

/**
 * Class managing the global default values of the supported types.
 * <p>
 * These values are used as <b>sentinel</b> values when a value is needed to represent "unknown",
 * "undefined", "absence of value" or "null". Array types default to {@code null}.
 * 
 *
 */
public class TypeValues {

	/** See {@link #GLOBAL_DEFAULT_OBJECT} */
	public static final boolean GLOBAL_DEFAULT_BOOLEAN = false;

	/** See {@link #GLOBAL_DEFAULT_OBJECT} */
	public static final double GLOBAL_DEFAULT_DOUBLE = 0d;
	/** See {@link #GLOBAL_DEFAULT_OBJECT} */
	public static final float GLOBAL_DEFAULT_FLOAT = 0f;

	/** See {@link #GLOBAL_DEFAULT_OBJECT} */
	public static final int GLOBAL_DEFAULT_INT = 0;

	/** See {@link #GLOBAL_DEFAULT_OBJECT} */
	public static final long GLOBAL_DEFAULT_LONG = 0l;

	/** See {@link #GLOBAL_DEFAULT_OBJECT} */
	public static final String GLOBAL_DEFAULT_STRING = "N/A";

	/**
	 * Global default value used for objects fields.
	 * <p>
	 * This value is used when none is defined.
	 */
	public static final Object GLOBAL_DEFAULT_OBJECT = "N/A";

	/** See {@link #GLOBAL_DEFAULT_OBJECT} */
	public static final LocalDate GLOBAL_DEFAULT_LOCAL_DATE = LocalDate.EPOCH;

	/** See {@link #GLOBAL_DEFAULT_OBJECT} */
	public static final LocalTime GLOBAL_DEFAULT_LOCAL_TIME = LocalTime.MIDNIGHT;

	/** See {@link #GLOBAL_DEFAULT_OBJECT} */
	public static final LocalDateTime GLOBAL_DEFAULT_LOCAL_DATETIME =
			LocalDateTime.of(GLOBAL_DEFAULT_LOCAL_DATE, GLOBAL_DEFAULT_LOCAL_TIME);

	/** See {@link #GLOBAL_DEFAULT_OBJECT} */
	public static final ZonedDateTime GLOBAL_DEFAULT_ZONED_DATE_TIME =
			GLOBAL_DEFAULT_LOCAL_DATETIME.atZone(ZoneOffset.UTC.normalized());

	/** See {@link #GLOBAL_DEFAULT_OBJECT} */
	public static final Instant GLOBAL_DEFAULT_TIMESTAMP = Instant.EPOCH;

	/**
	 * Maps data classes to their default values.
	 * <p>
	 * Only used for field types.
	 */
	private static final Map<Class<?>, Object> CLASS_TO_DEFAULT_VALUE =
			Map.ofEntries(
					typeEntry(Integer.class, TypeValues.GLOBAL_DEFAULT_INT),
					typeEntry(int.class, TypeValues.GLOBAL_DEFAULT_INT),
					typeEntry(Long.class, TypeValues.GLOBAL_DEFAULT_LONG),
					typeEntry(long.class, TypeValues.GLOBAL_DEFAULT_LONG),
					typeEntry(Float.class, TypeValues.GLOBAL_DEFAULT_FLOAT),
					typeEntry(float.class, TypeValues.GLOBAL_DEFAULT_FLOAT),
					typeEntry(Double.class, TypeValues.GLOBAL_DEFAULT_DOUBLE),
					typeEntry(double.class, TypeValues.GLOBAL_DEFAULT_DOUBLE),
					typeEntry(Boolean.class, TypeValues.GLOBAL_DEFAULT_BOOLEAN),
					typeEntry(boolean.class, TypeValues.GLOBAL_DEFAULT_BOOLEAN),
					typeEntry(String.class, TypeValues.GLOBAL_DEFAULT_STRING),
					typeEntry(LocalTime.class, GLOBAL_DEFAULT_LOCAL_TIME),
					typeEntry(LocalDate.class, GLOBAL_DEFAULT_LOCAL_DATE),
					typeEntry(LocalDateTime.class, GLOBAL_DEFAULT_LOCAL_DATETIME),
					typeEntry(Instant.class, GLOBAL_DEFAULT_TIMESTAMP),
					typeEntry(ZonedDateTime.class, GLOBAL_DEFAULT_ZONED_DATE_TIME),
					typeEntry(Object.class, TypeValues.GLOBAL_DEFAULT_OBJECT));

	/**
	 * The shared type parameter ties each class to a default of that type at compile time.
	 * Map.entry rejects null, so no default in the map can be null.
	 */
	private static <T> Map.Entry<Class<T>, T> typeEntry(Class<T> clazz, T defaultValue) {
		return Map.entry(clazz, defaultValue);
	}

	/**
	 * Method retrieving the global default value according to the given {@link Types type}.
	 * 
	 * @param type the {@link Types type} of the field.
	 * @return default value for the type
	 * @throws IxdaRoRuntimeException if the type has not been identified.
	 */
	static public Object getGlobalDefaultValue(int type) throws IxdaRoRuntimeException {
		// Unknown type codes fail inside fromType with an IllegalArgumentException before this
		// switch is reached.
		final ExtendedContentType extType = ExtendedContentType.fromType(type);
		switch (extType) {
			case BOOLEAN:
				return GLOBAL_DEFAULT_BOOLEAN;
			case DOUBLE:
				return GLOBAL_DEFAULT_DOUBLE;
			case FLOAT:
				return GLOBAL_DEFAULT_FLOAT;
			case LONG:
				return GLOBAL_DEFAULT_LONG;
			case INTEGER:
				return GLOBAL_DEFAULT_INT;
			case STRING:
				// The string and object defaults are the same literal, so both return the same
				// interned "N/A" instance.
				return GLOBAL_DEFAULT_STRING;
			case OBJECT:
				return GLOBAL_DEFAULT_OBJECT;
			default:
				// Every scalar constant has its own case above, so only array types reach this
				// branch. The throw below is reached only if a new scalar constant is added
				// without a case here.
				if (extType.isArray()) {
					return null;// Arrays must have null by default
				}
				throw new IxdaRoRuntimeException("Unsupported data type: " + Types.toString(type));
		}
	}

	/**
	 * Method retrieving the global default value according to the given {@link IFieldType field type}.
	 * 
	 * @param fieldType the {@link IFieldType type} of the field. Must not be {@code null}.
	 * @return default value for the type
	 * @throws IxdaRoRuntimeException if the type has not been identified.
	 */
	static public Object getGlobalDefaultValue(IFieldType fieldType) throws IxdaRoRuntimeException {
		// Arrays are answered before the map lookup, since the map holds no array classes.
		if (fieldType.isArray()) {
			return null;// Arrays must have null by default
		}
		final Class<?> dataClazz = fieldType.getDataClass();
		// The lookup uses the exact class, so both boxed and primitive classes are registered. A
		// subclass or any other unregistered class gets no match, and Object.class matches only
		// Object itself.
		final Object object = CLASS_TO_DEFAULT_VALUE.get(dataClazz);
		// The map never holds null values, so null here can only mean the class is not registered.
		if (null != object) {
			return object;
		} else {
			throw new IxdaRoRuntimeException("No pre-defined default value for type " + dataClazz.getName());
		}
	}

	/** The class constructor. */
	private TypeValues() {
		// Nothing
	}
}
