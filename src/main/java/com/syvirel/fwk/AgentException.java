package com.syvirel.fwk;

import com.ixdaro.fwk.IxdaRoException;

/**
 * Agent exception thrown when error occurs during execution mostly in start
 *
 *
 */
public class AgentException extends IxdaRoException {


	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -6996908424588660936L;

	/**
	 * Default Constructor
	 * @param msg exception message
	 */
	public AgentException(String msg){
		super(msg);
	}
	
	/**
	 * Constructor with Message and Cause
	 * @param msg Exception message
	 * @param cause cause of this exception
	 */
	public AgentException(String msg, Throwable cause){
		super(msg,cause);
	}

	/**
	 * Constructor with Cause
	 * @param cause Exception cause
	 */
	public AgentException(Throwable cause){
		super(cause);
	}

	
	/**
	 * Formatted message constructor.
	 * 
	 * @param exception
	 *            the cause of the exception (can be <code>null</code>).
	 * @param messageKey
	 *            the key of the error message to format to describe this exception.
	 * @param parameters
	 *            the parameters of the error message to format.
	 */
	public AgentException(Throwable exception, String messageKey, Object ... parameters) {
		// The cause may be null; the message is formatted from messageKey and parameters by the
		// superclass.
		super(exception, messageKey, parameters);
	}

	/**
	 * Formatted message constructor.
	 * 
	 * @param messageKey
	 *            the key of the error message to format to describe this exception.
	 * @param parameters
	 *            the parameters of the error message to format.
	 */
	public AgentException(String messageKey, Object ... parameters) {
		// With no cause, a plain String first argument picks the one-argument constructor unless
		// extra parameters are given.
		super(messageKey, parameters);
	}
	
}
