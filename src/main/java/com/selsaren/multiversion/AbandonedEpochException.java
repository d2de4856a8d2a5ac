package com.selsaren.multiversion;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Exception thrown when an Epoch cannot be found in a {@link IVersionHistory}.
 *
 */
public class AbandonedEpochException extends IxdaRoRuntimeException {

	/** serialVersionUID. */
	private static final long serialVersionUID = 9193281679458138279L;

	/**
	 * Constructor.
	 *
	 * @see IxdaRoRuntimeException#IxdaRoRuntimeException()
	 */
	public AbandonedEpochException() {
		super();
	}

	/**
	 * Builds the exception with a plain message.
	 */
	public AbandonedEpochException(final String s) {
		super(s);
	}

	/**
	 * Constructor.
	 *
	 * @see IxdaRoRuntimeException#IxdaRoRuntimeException(Throwable)
	 */
	public AbandonedEpochException(final Throwable cause) {
		super(cause);
	}

	/**
	 * Builds the exception with a plain message and its cause.
	 */
	public AbandonedEpochException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor.
	 *
	 * @see IxdaRoRuntimeException#IxdaRoRuntimeException(String, Object[])
	 */
	public AbandonedEpochException(final String msgKey, final Object... params) {
		super(msgKey, params);
	}

	/**
	 * Constructor.
	 *
	 * @see IxdaRoRuntimeException#IxdaRoRuntimeException(Throwable, String, Object[])
	 */
	public AbandonedEpochException(final Throwable cause, final String msgKey, final Object... params) {
		super(cause, msgKey, params);
	}

	/**
	 * Creates the exception for a missing exact epoch.
	 *
	 * @param wanted the id of the wanted epoch
	 * @param closest the closest existing epoch
	 * @return the exception describing the missing epoch
	 */
	public static AbandonedEpochException noEpoch(final long wanted, final IEpoch closest) {
		// The message uses the {0}/{1} parameter form, taking the wanted id and the closest
		// epoch's id. closest must not be null, because getId is called on it.
		return new AbandonedEpochException(
				"There is no version with exact epoch {0}. The epoch of the closest one is {1}.",
				wanted,
				closest.getId());
	}

}
