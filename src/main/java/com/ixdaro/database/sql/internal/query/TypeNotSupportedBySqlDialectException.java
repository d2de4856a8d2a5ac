package com.ixdaro.database.sql.internal.query;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Exception when a dialect does not support a type or a type transformation.
 */
public final class TypeNotSupportedBySqlDialectException extends IxdaRoRuntimeException {

	/**
	 * Unchecked, so dialects can throw it from type mapping methods without declaring it.
	 */
	public TypeNotSupportedBySqlDialectException(String message) {
		super(message);
	}
}
