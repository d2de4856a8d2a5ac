package com.selsaren.multiversion;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Exception thrown when a branch cannot be found in a {@link IEpochHistory}.
 *
 */
public class UnknownBranchException extends IxdaRoRuntimeException {

	/** serialVersionUID. */
	private static final long serialVersionUID = -3317828982247097726L;

	/**
	 * Constructor.
	 *
	 * @see IxdaRoRuntimeException#IxdaRoRuntimeException()
	 */
	public UnknownBranchException() {
		super();
	}

	/**
	 * Constructor.
	 *
	 * @see IxdaRoRuntimeException#IxdaRoRuntimeException(String)
	 */
	public UnknownBranchException(final String message) {
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @see IxdaRoRuntimeException#IxdaRoRuntimeException(Throwable)
	 */
	public UnknownBranchException(final Throwable cause) {
		super(cause);
	}

	/**
	 * Builds the exception with a plain message and its cause.
	 */
	public UnknownBranchException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor.
	 *
	 * @see IxdaRoRuntimeException#IxdaRoRuntimeException(String, Object[])
	 */
	public UnknownBranchException(final String msgKey, final Object... params) {
		super(msgKey, params);
	}

	/**
	 * Constructor.
	 *
	 * @see IxdaRoRuntimeException#IxdaRoRuntimeException(Throwable, String, Object[])
	 */
	public UnknownBranchException(final Throwable cause, final String msgKey, final Object... params) {
		super(cause, msgKey, params);
	}

}
