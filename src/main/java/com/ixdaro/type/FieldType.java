package com.ixdaro.type;

import com.selsaren.store.ConfigurationException;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.TypeValues;
import com.selsaren.store.Types;

import java.util.Objects;

/**
 * Immutable implementation of {@link IFieldType}, with the factory methods deriving a field type
 * from another.
 */
public final class FieldType implements IFieldType {

	/** The data type code. */
	private final int dataType;

	/** The class of the values. */
	private final Class<?> dataClass;

	/** The default value. */
	private final Object defaultValue;

	private FieldType(final int dataType, final Class<?> dataClass, final Object defaultValue) {
		this.dataType = dataType;
		// The class is required, but the default value may be null.
		this.dataClass = Objects.requireNonNull(dataClass, "dataClass");
		this.defaultValue = defaultValue;
	}

	/**
	 * Creates a field type, after {@link #checkConsistency(int, Class, Object) checking} that its
	 * three parts agree.
	 *
	 * @param dataType the data type code
	 * @param dataClass the class of the values
	 * @param defaultValue the default value
	 * @return the field type
	 */
	public static IFieldType of(final int dataType, final Class<?> dataClass, final Object defaultValue) {
		// Only of and nullable run this check. The other factories call the constructor directly
		// and accept what they are given.
		checkConsistency(dataType, dataClass, defaultValue);
		return new FieldType(dataType, dataClass, defaultValue);
	}

	/**
	 * Creates a nullable field type, whose default value is {@code null}.
	 *
	 * @param dataType the data type code
	 * @param dataClass the class of the values
	 * @return the field type
	 */
	public static IFieldType nullable(final int dataType, final Class<?> dataClass) {
		// The type code is made nullable before the check, so the check sees a null default
		// against a nullable code.
		return of(Types.setNullable(dataType), dataClass, null);
	}

	/**
	 * Returns the field type equivalent to the given description of a field of a record format.
	 *
	 * @param dataType the data type code
	 * @param contentClass the class of the values
	 * @param defaultValue the default value
	 * @return the field type
	 */
	public static IFieldType getEquivalentFieldType(final int dataType, final Class<?> contentClass, final Object defaultValue) {
		// Built without checkConsistency: a class or default value that does not match the code is
		// kept as given.
		return new FieldType(dataType, contentClass, defaultValue);
	}

	/**
	 * Returns the field type equivalent to a data type code, with the class and the global default value of
	 * that type.
	 *
	 * @param dataType the data type code
	 * @return the field type
	 */
	public static IFieldType getEquivalentFieldType(final int dataType) {
		// The class and default come from Types for this very code, so the three parts agree.
		return getEquivalentFieldType(dataType, Types.getTypeClass(dataType), TypeValues.getGlobalDefaultValue(dataType));
	}

	/**
	 * Checks that a data type, a data class and a default value agree: the class must be the class
	 * of the type (or its boxed or primitive counterpart, any class for object content), and the
	 * default value must be a valid value of the type and an instance of the class.
	 *
	 * @param dataType the data type code
	 * @param dataClass the class of the values
	 * @param defaultValue the default value
	 * @throws ConfigurationException if they do not agree
	 */
	public static void checkConsistency(final int dataType, final Class<?> dataClass, final Object defaultValue) {
		final Class<?> typeClass = Types.getTypeClass(dataType);
		// Object content means a scalar object type; arrays are left out even though their low
		// byte is the object type, and are matched on their class.
		final boolean objectContent = !Types.isArray(dataType) && Types.getContentType(dataType) == Types.CONTENT_OBJECT;
		// For object content any non-primitive class is accepted, e.g. LocalDate. Otherwise both
		// sides are boxed, so TYPE_INT accepts int.class or Integer.class.
		if (objectContent ? dataClass.isPrimitive() : !box(typeClass).equals(box(dataClass))) {
			throw new ConfigurationException(
					"The class " + dataClass.getName() + " does not match the type " + Types.toString(dataType) + ".",
					"Use the class " + typeClass.getName() + ".");
		}
		Types.validateValueType("The field type", "default value", defaultValue, dataType);
		// A null default and array types skip the instance check; arrays rely only on
		// validateValueType above.
		if (defaultValue != null && !Types.isArray(dataType) && !box(dataClass).isInstance(defaultValue)) {
			throw new ConfigurationException(
					"The default value " + defaultValue + " is not an instance of " + dataClass.getName() + ".",
					"Use a default value of the class " + dataClass.getName() + ".");
		}
	}

	/**
	 * Returns the same field type, made nullable. A nullable type has {@code null} as default value.
	 *
	 * @param type the field type
	 * @return the nullable field type
	 */
	public static IFieldType setNullable(final IFieldType type) {
		// Any default value of the given type is dropped and replaced by null.
		return nullable(type.getDataType(), type.getDataClass());
	}

	/**
	 * Returns the same field type, with dictionarized values.
	 *
	 * @param type the field type
	 * @return the dictionarized field type
	 */
	public static IFieldType dictionarize(final IFieldType type) {
		// Only the type code changes; the class and the default value are carried over unchecked.
		return new FieldType(Types.dictionarize(type.getDataType()), type.getDataClass(), type.getDefaultValue());
	}

	/**
	 * Returns the same field type, refusing the empty string as a value.
	 *
	 * @param type the field type
	 * @return the field type without empty string support
	 */
	public static IFieldType rejectEmptyString(final IFieldType type) {
		// Only the type code changes; the class and the default value are carried over unchecked.
		return new FieldType(Types.rejectEmptyString(type.getDataType()), type.getDataClass(), type.getDefaultValue());
	}

	/**
	 * Returns the type of arrays of the values of a scalar field type. Arrays are nullable, with
	 * {@code null} as default value.
	 *
	 * @param type the scalar field type
	 * @return the array field type
	 * @throws IllegalArgumentException if the type already is an array type
	 */
	public static IFieldType toArray(final IFieldType type) {
		if (type.isArray()) {
			throw new IllegalArgumentException("The type " + type + " is already an array type.");
		}
		final int arrayType = Types.createType(Types.getContentType(type.getDataType()), false, true, false, true, false);
		// The class comes from the array code, not from the scalar type, and the default value is
		// always null.
		return new FieldType(arrayType, Types.getTypeClass(arrayType), null);
	}

	/**
	 * Returns the non-nullable type of the elements of an array field type, with the global default
	 * value of that type.
	 *
	 * @param type the array field type
	 * @return the type of the elements
	 * @throws IllegalArgumentException if the type is not an array type
	 */
	public static IFieldType resolveArrayInnerType(final IFieldType type) {
		final ExtendedContentType innerContent = type.getContentType().resolveArrayInnerType();
		final int contentType = Types.getContentType(type.getDataType());
		// Strings count as object elements here, like any non-primitive content.
		final boolean object = innerContent == ExtendedContentType.OBJECT || innerContent == ExtendedContentType.STRING;
		final int innerType = Types.createType(contentType, false, false, object, false, !object);
		// The default is the global default of the element code, whatever default the array type
		// had.
		return new FieldType(innerType, Types.getTypeClass(innerType), TypeValues.getGlobalDefaultValue(innerType));
	}

	/**
	 * Returns the boxed class of a primitive class, or the class itself.
	 */
	private static Class<?> box(final Class<?> clazz) {
		// Primitives not listed below, such as byte, short, char and void, are returned unboxed,
		// so they only match themselves.
		if (!clazz.isPrimitive()) {
			return clazz;
		} else if (clazz == int.class) {
			return Integer.class;
		} else if (clazz == long.class) {
			return Long.class;
		} else if (clazz == double.class) {
			return Double.class;
		} else if (clazz == float.class) {
			return Float.class;
		} else if (clazz == boolean.class) {
			return Boolean.class;
		} else {
			return clazz;
		}
	}

	@Override
	public int getDataType() {
		return this.dataType;
	}

	@Override
	public Class<?> getDataClass() {
		return this.dataClass;
	}

	@Override
	public Object getDefaultValue() {
		return this.defaultValue;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof FieldType)) {
			return false;
		}
		final FieldType other = (FieldType) obj;
		// deepEquals compares array defaults element by element, so two types with equal array
		// defaults are equal.
		return this.dataType == other.dataType
				&& this.dataClass.equals(other.dataClass)
				&& Objects.deepEquals(this.defaultValue, other.defaultValue);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.dataType, this.dataClass, this.defaultValue);
	}

	@Override
	public String toString() {
		return Types.toString(this.dataType) + " (" + this.dataClass.getSimpleName() + ", default " + this.defaultValue + ")";
	}
}
