package com.selsaren.store;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Exception thrown when some application configuration is inconsistent.
 * 
 *
 */
public class ConfigurationException extends IxdaRoRuntimeException {
	/** Serial Version UID. */
	private static final long serialVersionUID = 5529868761165466027L;

	/** Recommended action to fix the configuration */
	protected final String recommendedAction;

	/**
	 * Constructor.
	 *
	 * @param message Error message
	 * @param recommendedAction Recommended action
	 */
	public ConfigurationException(String message, String recommendedAction) {
		// Delegates with a null cause so both constructors build the message the same way.
		this(message, recommendedAction, null);
	}

	/**
	 * Constructor.
	 *
	 * @param message Error message
	 * @param recommendedAction Recommended action
	 * @param cause underlying cause
	 */
	public ConfigurationException(String message, String recommendedAction, Throwable cause) {
		// The action is appended to the message, e.g. "Store missing. Recommended action: add it".
		// A null action is printed as "null".
		super(message + " Recommended action: " + recommendedAction, cause);
		// The action is also kept on its own so callers can read it without parsing the message.
		this.recommendedAction = recommendedAction;
	}

	/** @return the recommendedAction */
	public String getRecommendedAction() {
		return this.recommendedAction;
	}

}
