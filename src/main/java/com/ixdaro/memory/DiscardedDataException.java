package com.ixdaro.memory;

/**
 * Thrown when data is read after it has been discarded, for instance the content of a released
 * vector or of a garbage collected epoch.
 */
public class DiscardedDataException extends RuntimeException {

	/**
	 * Fixed so that serialized forms stay readable as long as the fields do not change. The class
	 * is unchecked, so reads need not declare it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with a default message.
	 */
	public DiscardedDataException() {
		super("The data has been discarded");
	}

	/**
	 * Creates the exception.
	 *
	 * @param message the detail message
	 */
	public DiscardedDataException(final String message) {
		super(message);
	}

	/**
	 * Creates the exception.
	 *
	 * @param message the detail message
	 * @param cause the cause
	 */
	public DiscardedDataException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
