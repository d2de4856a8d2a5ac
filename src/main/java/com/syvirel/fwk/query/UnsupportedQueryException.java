package com.syvirel.fwk.query;

/**
* Represents an error during query execution.
* The originating query is encapsulated, additional custom message may also be provided.
*
*/
public class UnsupportedQueryException extends QueryException {
    /**
	 * Serialization ID.
	 */
	private static final long serialVersionUID = -848703445636627587L;

	/**
	 * Create a {@link UnsupportedQueryException} that references the <code>query</code>.
	 * @param query the unsupported query
     */
    public UnsupportedQueryException(IQuery<?> query) {
        // The message is the query text alone, so the query must be non-null.
        super(query);
    }

	/**
	 * Create a {@link UnsupportedQueryException} describing a problem occurred during the execution of <code>query</code>.
	 * @param query failed query
	 * @param messageKey the message template, formatted with the parameters
	 * @param parameters the parameters for the message
	 */
	public UnsupportedQueryException(IQuery<?> query, String messageKey, Object...parameters) {
		// The message is formatted and then followed by " : " and the query. Passing a single
		// Throwable after the message selects the (query, customMessage, cause) constructor, not
		// this one.
		super(query, messageKey, parameters);
	}

    /**
     * Create a {@link UnsupportedQueryException} describing a problem occurred during the execution of <code>query</code>.
     * This provides an opportunity to encapsulate a custom message in addition to the original exception, the latter may
     * be reused (e.g. displayed to user) in some cases.
     * @param query failed query
     * @param customMessage custom exception to complete the general original exception
     * @param e original exception
     */
    public UnsupportedQueryException(IQuery<?> query, String customMessage, Throwable e) {
        super(query, customMessage, e);
    }

    /**
     * Create a {@link UnsupportedQueryException} describing a problem occurred during the execution of <code>query</code>.
     * @param query failed query
     * @param customMessage custom exception message
     */
    public UnsupportedQueryException(IQuery<?> query, String customMessage) {
        // customMessage is used as is, unformatted, and followed by " : " and the query.
        super(query, customMessage);
    }

	/**
	 * Create a {@link UnsupportedQueryException} describing a problem occurred during the execution of <code>query</code>.
	 * This provides an opportunity to encapsulate a custom message in addition to the original exception, the latter may
	 * be reused (e.g. displayed to user) in some cases.
	 * @param query failed query
	 * @param exception the exception
	 * @param messageKey the message template, formatted with the parameters
	 * @param parameters the parameters for the message
	 */
	public UnsupportedQueryException(IQuery<?> query, Throwable exception, String messageKey, Object...parameters) {
		// The template is formatted before the query is appended, and the exception is kept as the
		// cause.
		super(query, exception, messageKey, parameters);
	}
}
