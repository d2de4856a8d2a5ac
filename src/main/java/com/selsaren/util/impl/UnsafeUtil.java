package com.selsaren.util.impl;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Access to {@link Unsafe}, with the few helpers built on it.
 */
public class UnsafeUtil {

	/** The unsafe instance. */
	private static final Unsafe UNSAFE;
	static {
		try {
			// Reads the singleton through its private static field, since Unsafe.getUnsafe rejects
			// callers outside the boot class path.
			final Field field = Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			UNSAFE = (Unsafe) field.get(null);
		} catch (final ReflectiveOperationException e) {
			// Any failure makes the class unusable; later uses of it throw NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}

	private UnsafeUtil() {}

	/**
	 * @return the unsafe instance
	 */
	public static Unsafe getUnsafe() {
		return UNSAFE;
	}

	/**
	 * @param clazz a class
	 * @param fieldName the name of one of its fields
	 * @return the offset of that field in the instances of the class
	 */
	public static long getFieldOffset(final Class<?> clazz, final String fieldName) {
		try {
			return UNSAFE.objectFieldOffset(clazz.getDeclaredField(fieldName));
		} catch (final NoSuchFieldException e) {
			throw new IllegalArgumentException("No field " + fieldName + " in " + clazz.getName(), e);
		}
	}

	/**
	 * @param arrayClass an array class
	 * @return the offset of the first element of such arrays
	 */
	public static int arrayBaseOffset(final Class<?> arrayClass) {
		return UNSAFE.arrayBaseOffset(arrayClass);
	}

	/**
	 * @param arrayClass an array class
	 * @return the shift giving the offset of an element from its index
	 */
	public static int arrayIndexShift(final Class<?> arrayClass) {
		// Int arrays have scale 4 and shift 2, so the offset of index i is base + (i << 2).
		final int scale = UNSAFE.arrayIndexScale(arrayClass);
		if (!isPowerOfTwo(scale)) {
			throw new IllegalStateException("The element size of " + arrayClass + " is not a power of two: " + scale);
		}
		return getOrder(scale);
	}

	/**
	 * @return the size of a memory page, in bytes
	 */
	public static int pageSize() {
		return UNSAFE.pageSize();
	}

	/**
	 * @param value a positive value
	 * @return true if it is a power of two
	 */
	public static boolean isPowerOfTwo(final long value) {
		// Clears the lowest set bit: 8 & 7 is 0, but 12 & 11 is 8. Zero and negatives give false.
		return value > 0 && (value & (value - 1)) == 0;
	}

	/**
	 * @param value a positive value
	 * @return the base 2 logarithm of the value, rounded up: 64 gives 6, 3 gives 2 and 300 gives 9
	 */
	public static int getOrder(final long value) {
		// Value 1 gives 0; value 0 gives 64, since 0 - 1 has no leading zeros.
		return 64 - Long.numberOfLeadingZeros(value - 1);
	}

	/**
	 * Throws a throwable, checked or not, without declaring it.
	 *
	 * @param t the throwable
	 */
	public static void throwException(final Throwable t) {
		// Callers may receive a checked exception that no signature on the way declares.
		UNSAFE.throwException(t);
	}

	public static int getIntVolatile(final Object o, final long offset) {
		return UNSAFE.getIntVolatile(o, offset);
	}

	public static void putIntVolatile(final Object o, final long offset, final int value) {
		UNSAFE.putIntVolatile(o, offset, value);
	}

	public static long getLongVolatile(final Object o, final long offset) {
		return UNSAFE.getLongVolatile(o, offset);
	}

	public static void putLongVolatile(final Object o, final long offset, final long value) {
		UNSAFE.putLongVolatile(o, offset, value);
	}

	public static Object getObjectVolatile(final Object o, final long offset) {
		return UNSAFE.getObjectVolatile(o, offset);
	}

	public static void putObjectVolatile(final Object o, final long offset, final Object value) {
		UNSAFE.putObjectVolatile(o, offset, value);
	}

	public static boolean compareAndSwapInt(final Object o, final long offset, final int expected, final int value) {
		return UNSAFE.compareAndSwapInt(o, offset, expected, value);
	}

	public static boolean compareAndSwapObject(final Object o, final long offset, final Object expected, final Object value) {
		return UNSAFE.compareAndSwapObject(o, offset, expected, value);
	}

	public static int getAndAddInt(final Object o, final long offset, final int delta) {
		return UNSAFE.getAndAddInt(o, offset, delta);
	}

}
