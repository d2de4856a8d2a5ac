package com.syvirel.fwk.filtering;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Thrown when a {@link ICondition} cannot be evaluated on an input.
 */
public class ConditionEvaluationException extends IxdaRoRuntimeException {

	/** Serial VUID */
	private static final long serialVersionUID = -2839645137245010742L;

	/**
	 * Formatted message constructor.
	 *
	 * @param exception the cause of the exception (can be <code>null</code>)
	 * @param messageKey the error message to format
	 * @param parameters the parameters of the error message
	 */
	public ConditionEvaluationException(Throwable exception, String messageKey, Object... parameters) {
		// A null cause is allowed by the contract above. The superclass formats the message from
		// the key and its parameters.
		super(exception, messageKey, parameters);
	}
}
