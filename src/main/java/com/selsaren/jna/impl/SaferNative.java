package com.selsaren.jna.impl;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.util.Collections;
import java.util.Map;

/**
 * Loads native libraries through JNA, reporting every failure to load, including a JNA that cannot
 * start on this system, as an {@link UnsatisfiedLinkError}: callers catching it can go on without
 * the library.
 */
public final class SaferNative {

	private SaferNative() {}

	/**
	 * Loads a native library.
	 *
	 * @param name the name of the library
	 * @param interfaceClass the interface binding its functions
	 * @return the binding
	 * @throws UnsatisfiedLinkError if the library cannot be loaded
	 */
	public static <T extends Library> T loadLibrary(final String name, final Class<T> interfaceClass) {
		return loadLibrary(name, interfaceClass, Collections.emptyMap());
	}

	/**
	 * Loads a native library.
	 *
	 * @param name the name of the library
	 * @param interfaceClass the interface binding its functions
	 * @param options the JNA options of the binding, such as {@link Library#OPTION_TYPE_MAPPER}
	 * @return the binding
	 * @throws UnsatisfiedLinkError if the library cannot be loaded
	 */
	public static <T extends Library> T loadLibrary(final String name, final Class<T> interfaceClass, final Map<String, ?> options) {
		try {
			return Native.load(name, interfaceClass, options);
		} catch (UnsatisfiedLinkError e) {
			// UnsatisfiedLinkError is a LinkageError. Rethrowing it here keeps it unwrapped by the
			// next clause.
			throw e;
		} catch (LinkageError | RuntimeException e) {
			final UnsatisfiedLinkError error = new UnsatisfiedLinkError("Unable to load the native library " + name + ": " + e);
			// UnsatisfiedLinkError has no constructor taking a cause, so the cause is set
			// separately.
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * @return the errno left by the last native call of the current thread
	 */
	public static int getLastError() {
		// This is only meaningful on the thread that made the native call, before any other native
		// call.
		return Native.getLastError();
	}
}
