package com.selsaren.util.impl;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Provides Class-related utility methods.
 *
 */
public class QfsClass {

	private QfsClass() {
		/* To prevent instantiation. */
	}

	private static final Map<Class<?>, Class<?>> PRIMITIVE_TO_WRAPPER_MAPPING = Map.of(
			boolean.class, Boolean.class,
			byte.class, Byte.class,
			char.class, Character.class,
			short.class, Short.class,
			int.class, Integer.class,
			long.class, Long.class,
			double.class, Double.class,
			float.class, Float.class,
			void.class, Void.class);

	/**
	 * Utility used to perform an unchecked cast to the type expected by the caller.
	 *
	 * @param o Object to cast.
	 * @return Object cast to its actual expected type.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T cast(Object o) {
		return (T) o;
	}

	/**
	 * Returns a stream that contains all the classes extended by a class plus all the interfaces.
	 *
	 * @param clazz Class.
	 * @return Stream of classes.
	 */
	public static Stream<Class<?>> getExtendedClassesAndImplementedInterfaces(Class<?> clazz) {
		// Superclasses come first, starting with clazz itself, then interfaces; distinct removes
		// interfaces that are reached through several paths.
		return Stream.concat(getSuperClasses(clazz), getInterfaces(clazz)).distinct();
	}

	/** Returns the given class followed by all its super classes. */
	protected static Stream<Class<?>> getSuperClasses(Class<?> clazz) {
		final Class<?> superClazz = clazz.getSuperclass();
		// Object and interfaces have no superclass, which ends the recursion.
		return Stream.concat(Stream.of(clazz), superClazz == null ? Stream.empty() : getSuperClasses(superClazz));
	}

	/** Returns all the interfaces implemented by the given class or its super classes, including itself if it is an interface. */
	protected static Stream<Class<?>> getInterfaces(Class<?> clazz) {
		final Class<?> superClazz = clazz.getSuperclass();
		final Class<?>[] interfaces = clazz.getInterfaces();
		// For an interface the stream includes the interface itself; for a class it holds only
		// what the class implements, walked up to Object.
		return (clazz.isInterface()
				? Stream.concat(Stream.of(clazz), Arrays.stream(interfaces).flatMap(QfsClass::getInterfaces))
				: Stream.concat(Arrays.stream(interfaces).flatMap(QfsClass::getInterfaces),
						superClazz != null ? QfsClass.getInterfaces(superClazz) : Stream.empty()))
								.distinct();
	}

	/**
	 * Returns the wrapper type matching the given primitive type. If the given type is not a primitive,
	 * the input value is returned.
	 *
	 * @param cls Class.
	 * @return Wrapped class.
	 */
	public static Class<?> primitiveToWrapper(Class<?> cls) {
		if (cls == null) {
			return null;
		} else if (cls.isPrimitive()) {
			// Only primitive classes reach this lookup, and the mapping covers every one of them,
			// including void.
			return PRIMITIVE_TO_WRAPPER_MAPPING.getOrDefault(cls, cls);
		} else {
			return cls;
		}
	}
}
