/*
 * Stores primitives in byte arrays through VarHandle views: an int or float takes 4 bytes and a
 * long or double 8, from any byte offset, and a boolean one byte. The hash helpers delegate to the
 * boxed types.
 */
package com.selsaren.store.record.reader.impl;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;

/**
 * Reads and writes primitive values in byte arrays, at a byte offset, and gives their hash codes, equal to the ones
 * of their boxed values.
 */
public class PrimitiveEncoding {

	/**
	 * Native byte order makes the stored bytes machine-dependent; putInt at offset 4 fills bytes 4
	 * to 7, and too few bytes left throws IndexOutOfBoundsException.
	 */
	private static final VarHandle INT = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.nativeOrder());
	private static final VarHandle LONG = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.nativeOrder());
	private static final VarHandle FLOAT = MethodHandles.byteArrayViewVarHandle(float[].class, ByteOrder.nativeOrder());
	private static final VarHandle DOUBLE = MethodHandles.byteArrayViewVarHandle(double[].class, ByteOrder.nativeOrder());

	private PrimitiveEncoding() {}

	public static boolean getBoolean(final byte[] data, final int offset) {
		// Any non-zero byte reads as true, though putBoolean writes only 1 or 0.
		return data[offset] != 0;
	}

	public static void putBoolean(final byte[] data, final int offset, final boolean value) {
		data[offset] = (byte) (value ? 1 : 0);
	}

	public static int getInt(final byte[] data, final int offset) {
		// The cast fixes the return type of the signature-polymorphic VarHandle.get.
		return (int) INT.get(data, offset);
	}

	public static void putInt(final byte[] data, final int offset, final int value) {
		INT.set(data, offset, value);
	}

	public static long getLong(final byte[] data, final int offset) {
		return (long) LONG.get(data, offset);
	}

	public static void putLong(final byte[] data, final int offset, final long value) {
		LONG.set(data, offset, value);
	}

	public static float getFloat(final byte[] data, final int offset) {
		return (float) FLOAT.get(data, offset);
	}

	public static void putFloat(final byte[] data, final int offset, final float value) {
		FLOAT.set(data, offset, value);
	}

	public static double getDouble(final byte[] data, final int offset) {
		return (double) DOUBLE.get(data, offset);
	}

	public static void putDouble(final byte[] data, final int offset, final double value) {
		DOUBLE.set(data, offset, value);
	}

	public static int hashCode(final boolean value) {
		return Boolean.hashCode(value);
	}

	public static int hashCode(final int value) {
		return Integer.hashCode(value);
	}

	public static int hashCode(final long value) {
		return Long.hashCode(value);
	}

	public static int hashCode(final float value) {
		// Hashes the floatToIntBits bits, so every NaN shares one hash while 0.0f and -0.0f
		// differ.
		return Float.hashCode(value);
	}

	public static int hashCode(final double value) {
		return Double.hashCode(value);
	}

}
