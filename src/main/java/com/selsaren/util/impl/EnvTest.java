package com.selsaren.util.impl;

/**
 * Guards the members reserved to the tests.
 */
public class EnvTest {

	private EnvTest() {}

	/**
	 * @throws IllegalStateException unless called from a JUnit test
	 */
	public static void ensureCalledWithinTests() {
		// Any frame of a JUnit class anywhere on the current stack is enough, however deep the
		// test's call chain goes.
		for (final StackTraceElement element : Thread.currentThread().getStackTrace()) {
			if (element.getClassName().startsWith("org.junit.")) {
				return;
			}
		}
		throw new IllegalStateException("This method can only be called within tests.");
	}

}
