package com.selsaren.util.impl;

/**
 * Helpers on errors.
 */
public class ErrorUtil {

	private ErrorUtil() {}

	/**
	 * @param error an error
	 * @param type a type of error
	 * @return <code>true</code> if the error or one of its causes is of the given type
	 */
	public static boolean causedBy(final Throwable error, final Class<? extends Throwable> type) {
		// A cause that is its own cause ends the walk, so such a self-loop does not spin forever.
		for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (type.isInstance(t)) {
				return true;
			}
		}
		return false;
	}

}
