package com.selsaren.multiversion;

import com.ixdaro.memory.DiscardedDataException;

public class DiscardedEpochException extends DiscardedDataException {

	/** Serial version UID */
	private static final long serialVersionUID = 51_000L;

	/**
	 * Default constructor.
	 */
	public DiscardedEpochException() {
		// Delegates to the message constructor so every no-argument instance carries the same
		// text.
		this("This epoch has been discarded");
	}

	/**
	 * @param epoch the discarded epoch
	 */
	public DiscardedEpochException(final IEpoch epoch) {
		// The epoch is put into the message through its toString.
		this("The epoch " + epoch + " has been discarded");
	}

	/**
	 * @param message the exception message
	 */
	public DiscardedEpochException(final String message) {
		super(message);
	}

	/**
	 * @param cause the exception cause
	 */
	public DiscardedEpochException(final Throwable cause) {
		// With only a cause, the message says the epoch was garbage collected rather than
		// discarded.
		super("This epoch has been garbage collected", cause);
	}

	/**
	 * Constructor with a message and a cause.
	 *
	 * @param message the exception message
	 * @param cause the exception cause
	 */
	public DiscardedEpochException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
