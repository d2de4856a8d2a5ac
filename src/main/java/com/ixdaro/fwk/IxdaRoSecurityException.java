package com.ixdaro.fwk;

/**
 * 
 * 
 * Exception thrown in case of security violations, for example if a user is not allowed to call a
 * given command in the current context.
 * 
 * 
 */
public class IxdaRoSecurityException extends IxdaRoRuntimeException {

	/**
	 * Serial version identifier for Java serialization of this security exception.
	 */
	private static final long serialVersionUID = 796015601685774523L;

	/**
	 * Default constructor <Source>none</Source>
	 * 
	 * @see java.lang.Exception
	 */
	public IxdaRoSecurityException() {
		super();
	}

	/**
	 * Constructor relying on the FWK message util <Br>
	 * 
	 * @param messageKey
	 *            Message key <Br>
	 *            <Pre>
	 * The message will be a located string with key "messageKey" in namespace : fwk
	 * </Pre>
	 *            <Br>
	 *            <Pre>
	 * This message can be parameterised: {0}, {1}...
	 * </Pre>
	 *            <Br>
	 * @param parameters
	 *            Message associated parameters <Br>
	 * @see com.syvirel.fwk.util.MessageUtil
	 */
	public IxdaRoSecurityException(final String messageKey, final Object... parameters) {
		// This delegates to the MessageUtil-based parent constructor, so messageKey is looked up
		// as a key and not used as literal text.
		super(messageKey, parameters);
	}

	/**
	 * Constructor <Br>
	 * 
	 * @param message
	 *            Exception message <Br>
	 * @param cause
	 *            Exception cause <Br>
	 * @see java.lang.Exception
	 */
	public IxdaRoSecurityException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor <Br>
	 * 
	 * @param message
	 *            Exception message <Br>
	 * @see java.lang.Exception
	 */
	public IxdaRoSecurityException(final String message) {
		super(message);
	}

	/**
	 * Constructor relying on the FWK message util <Br>
	 * 
	 * @param exception
	 *            Encapsulated exception <Br>
	 * @param messageKey
	 *            Message key <Br>
	 *            <Pre>
	 * The message will be a located string with key "messageKey" in namespace : fwk
	 * </Pre>
	 *            <Br>
	 *            <Pre>
	 * This message can be parameterised: {0}, {1}...
	 * </Pre>
	 *            <Br>
	 * @param parameters
	 *            Message associated parameters <Br>
	 * @see com.syvirel.fwk.util.MessageUtil
	 */
	public IxdaRoSecurityException(final Throwable exception, final String messageKey,
			final Object... parameters) {
		// This forwards to the parent constructor that formats the message key and keeps the
		// exception as the cause.
		super(exception, messageKey, parameters);
	}

	/**
	 * Constructor <Br>
	 * 
	 * @param cause
	 *            Exception cause <Br>
	 * @see java.lang.Exception
	 */
	public IxdaRoSecurityException(final Throwable cause) {
		super(cause);
	}

}
