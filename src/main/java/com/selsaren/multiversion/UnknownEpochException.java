package com.selsaren.multiversion;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Exception thrown when an Epoch cannot be found in a {@link IVersionHistory}.
 *
 */
public class UnknownEpochException extends IxdaRoRuntimeException {

	/** serialVersionUID. */
	private static final long serialVersionUID = 9193281679458138279L;

	/**
	 * Constructor.
	 *
	 * @see IxdaRoRuntimeException#IxdaRoRuntimeException()
	 */
	public UnknownEpochException() {
		super();
	}

	/**
	 * Constructor.
	 *
	 * @see IxdaRoRuntimeException#IxdaRoRuntimeException(String)
	 */
	public UnknownEpochException(final String message) {
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @see IxdaRoRuntimeException#IxdaRoRuntimeException(Throwable)
	 */
	public UnknownEpochException(final Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor.
	 *
	 * @see IxdaRoRuntimeException#IxdaRoRuntimeException(String, Throwable)
	 */
	public UnknownEpochException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor.
	 *
	 * @see IxdaRoRuntimeException#IxdaRoRuntimeException(String, Object[])
	 */
	public UnknownEpochException(final String msgKey, final Object... params) {
		super(msgKey, params);
	}

	/**
	 * Constructor.
	 *
	 * @see IxdaRoRuntimeException#IxdaRoRuntimeException(Throwable, String, Object[])
	 */
	public UnknownEpochException(final Throwable cause, final String msgKey, final Object... params) {
		super(cause, msgKey, params);
	}

}
