package com.syvirel.fwk.query;

import com.ixdaro.fwk.IxdaRoException;
import com.syvirel.fwk.util.MessageUtil;

/**
* Represents an error during query execution.
* The originating query is encapsulated, additional custom message may also be provided.
*
*/
public class QueryException extends IxdaRoException {
	/**
	 * Serialization ID.
	 */
	private static final long serialVersionUID = -8373509476258807047L;

	/**
	 * The query that could not be performed.
	 */
	private final IQuery<?> query;

	/**
	 * Creates an exception describing a failure to execute a given query.
	 * @param query the query that could not be performed
	 */
	public QueryException(IQuery<?> query) {
		// The query must be non-null because toString() is called on it. The message is the query
		// text alone.
		super(query.toString());
		this.query = query;
	}

	/**
	 * @see {@link #QueryException(IQuery, boolean, String)}
	 * @param query the query that could not be performed
	 * @param messageKey the exception message
	 */
	public QueryException(IQuery<?> query, String messageKey) {
		// messageKey is used as the message text as is, without formatting, followed by " : " and
		// the query.
		this(query, true, messageKey);
	}

	/**
	 * Just a convenience constructor to initialize with an existing cause.
	 * @param query the query that could not be performed
	 * @param t the error that originated the query failure
	 */
	public QueryException(IQuery<?> query, Throwable t) {
		// With a cause, the message is the query text alone, with no " : " separator.
		this(query, true, t);
	}

	/**
	 * Just a convenience constructor to initialize with an existing cause.
	 * @param query the query that could not be performed
	 * @param message the exception message
	 * @param t the error that originated the query failure
	 */
	public QueryException(IQuery<?> query, String message, Throwable t) {
		this(query, true, message, t);
	}

	/**
	 * @see {@link #QueryException(IQuery, boolean, Throwable, String, Object[])}
	 * @param query the query that could not be performed
	 * @param template the message template (will be formatted if placeholders are present)
	 * @param parameters the parameters to format in the message
	 */
	public QueryException(IQuery<?> query, String template, Object...parameters) {
		// The template is formatted first and the query is appended afterwards, so placeholders in
		// the query's text are never substituted. A call whose only extra argument is a Throwable
		// selects the (query, message, cause) constructor instead of this one.
		this(query, true, MessageUtil.formMessage(template, parameters));
	}

	/**
	 * @see {@link #QueryException(IQuery, boolean, Throwable, String, Object[])}
	 * @param query the query that could not be performed
	 * @param exception the exception
	 * @param template the message template (will be formatted if placeholders are present)
	 * @param parameters the parameters to format in the message
	 */
	public QueryException(IQuery<?> query, Throwable exception, String template, Object...parameters) {
		this(query, true, MessageUtil.formMessage(template, parameters), exception);
	}



	// Public API

	/**
	 * @return the originating query
	 */
	public IQuery<?> getQuery() {
		// This can be null only when the exception was built with appendQueryToMessage false.
		// Every other constructor calls toString() on the query.
		return query;
	}



	// Constructors with control over the message content

	/**
	 * Creates an exception describing a failure to execute a query.
	 * This method provides an optional argument to indicate if the query
	 * should be appended to the exception message.
	 * @param query the query that could not be performed
	 * @param appendQueryToMessage true to include the query in the exception message, false otherwise.
	 * @param t the cause of the exception
	 */
	public QueryException(IQuery<?> query, boolean appendQueryToMessage, Throwable t) {
		// The query is dereferenced only when appendQueryToMessage is true. With false, a null
		// query is accepted and the message is the empty string, not null.
		super(appendQueryToMessage ? query.toString() : "", t);
		this.query = query;
	}

	/**
	 * Creates an exception describing a failure to execute a query.
	 * This method provides an optional argument to indicate if the query
	 * should be appended to the exception message.
	 * @param query the query that could not be performed
	 * @param appendQueryToMessage true to include the query in the exception message, false otherwise.
	 * @param message the message of the exception
	 */
	public QueryException(IQuery<?> query, boolean appendQueryToMessage, String message) {
		// For example, message "Timeout" with a query whose toString() is "Q1" gives "Timeout :
		// Q1". With false the message is just "Timeout".
		super(appendQueryToMessage ? message + " : " + query.toString() : message);
		this.query = query;
	}

	/**
	 * Creates an exception describing a failure to execute a query.
	 * This method provides an optional argument to indicate if the query
	 * should be appended to the exception message.
	 * @param query the query that could not be performed
	 * @param appendQueryToMessage true to include the query in the exception message, false otherwise.
	 * @param message the message of the exception
	 * @param t the cause of the exception
	 */
	public QueryException(IQuery<?> query, boolean appendQueryToMessage, String message, Throwable t) {
		// As with the message-only form, the query is dereferenced only when appendQueryToMessage
		// is true.
		super(appendQueryToMessage ? message + " : " + query.toString() : message, t);
		this.query = query;
	}

	/**
	 * Creates an exception describing a failure to execute a query.
	 * This method provides an optional argument to indicate if the query
	 * should be appended to the exception message.
	 * @param query the query that could not be performed
	 * @param appendQueryToMessage true to include the query in the exception message, false otherwise.
	 * @param message the message of the exception (may be formatted)
	 * @param parameters the parameters to format in the message
	 */
	public QueryException(IQuery<?> query, boolean appendQueryToMessage, String message, Object...parameters) {
		// The message is formatted before the query is appended. A lone Throwable argument selects
		// the (query, boolean, message, cause) constructor instead.
		this(query, appendQueryToMessage, MessageUtil.formMessage(message, parameters));
	}

	/**
	 * Creates an exception describing a failure to execute a query.
	 * This method provides an optional argument to indicate if the query
	 * should be appended to the exception message.
	 * @param query the query that could not be performed
	 * @param appendQueryToMessage true to include the query in the exception message, false otherwise.
	 * @param t the cause of the exception
	 * @param template the message template (may be formatted)
	 * @param parameters the parameters to format in the message
	 */
	public QueryException(IQuery<?> query, boolean appendQueryToMessage, Throwable t, String template, Object...parameters) {
		this(query, appendQueryToMessage, MessageUtil.formMessage(template, parameters), t);
	}

}
