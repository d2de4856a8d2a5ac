package com.ixdaro.type;

import com.selsaren.store.TypeValues;
import com.selsaren.store.Types;

import java.time.Instant;
import java.time.LocalDateTime;

/**
 * The usual {@link IFieldType field types}.
 */
public final class StandardTypes {

	/** Non-nullable {@code long}, with the global default value. */
	public static final IFieldType LONG = FieldType.of(Types.TYPE_LONG, long.class, TypeValues.GLOBAL_DEFAULT_LONG);

	/** Nullable {@code long}. */
	public static final IFieldType NULLABLE_LONG = FieldType.nullable(Types.TYPE_LONG, long.class);

	/** Nullable {@code double}. */
	public static final IFieldType NULLABLE_DOUBLE = FieldType.nullable(Types.TYPE_DOUBLE, double.class);

	/** Non-nullable {@link LocalDateTime}, with the global default value. */
	public static final IFieldType LOCAL_DATE_TIME =
			FieldType.of(Types.TYPE_OBJECT_NOT_NULLABLE, LocalDateTime.class, TypeValues.GLOBAL_DEFAULT_LOCAL_DATETIME);

	/** Nullable {@link LocalDateTime}. */
	public static final IFieldType NULLABLE_LOCAL_DATE_TIME = FieldType.nullable(Types.TYPE_OBJECT, LocalDateTime.class);

	/** Non-nullable timestamp ({@link Instant}), with the global default value. */
	public static final IFieldType TIMESTAMP =
			FieldType.of(Types.TYPE_OBJECT_NOT_NULLABLE, Instant.class, TypeValues.GLOBAL_DEFAULT_TIMESTAMP);

	/** Nullable timestamp ({@link Instant}). */
	public static final IFieldType NULLABLE_TIMESTAMP = FieldType.nullable(Types.TYPE_OBJECT, Instant.class);

	/** Array of {@code boolean}. */
	public static final IFieldType BOOLEAN_ARRAY = array(Types.TYPE_BOOLEAN_ARRAY);

	/** Array of {@code int}. */
	public static final IFieldType INT_ARRAY = array(Types.TYPE_INT_ARRAY);

	/** Array of {@code long}. */
	public static final IFieldType LONG_ARRAY = array(Types.TYPE_LONG_ARRAY);

	/** Array of {@code float}. */
	public static final IFieldType FLOAT_ARRAY = array(Types.TYPE_FLOAT_ARRAY);

	/** Array of {@code double}. */
	public static final IFieldType DOUBLE_ARRAY = array(Types.TYPE_DOUBLE_ARRAY);

	/** Array of {@link String}. */
	public static final IFieldType STRING_ARRAY = array(Types.TYPE_STRING_ARRAY);

	/** Array of objects. */
	public static final IFieldType OBJECT_ARRAY = array(Types.TYPE_OBJECT_ARRAY);

	/**
	 * Static factory used while the constants above are initialised; it reads no static field, so
	 * the order of the constants does not matter.
	 */
	private static IFieldType array(final int arrayType) {
		// The value class comes from the array type code itself, so it cannot disagree with the
		// code; every array type gets null as its default value.
		return FieldType.of(arrayType, Types.getTypeClass(arrayType), null);
	}

	/**
	 * Private so the class holds constants only and is never instantiated.
	 */
	private StandardTypes() {
		// Constants only
	}
}
