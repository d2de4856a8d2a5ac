/*
 * Holds the message patterns for the factories, the registry, classpath scanning, statistics, JMX,
 * filters, state agents and parsing, plus a helper that returns a java.util.logging Logger. Every
 * member is static, so no instance or setup is needed. The patterns mark arguments by position
 * with {0}, {1}, {2}, and the caller must pass values in that order. These are compile-time String
 * constants, so other classes may have the text copied in when they are compiled and must be
 * recompiled to pick up a changed message.
 */
package com.selsaren.logging;

import com.ixdaro.annotations.InternalApi;

import java.util.logging.Logger;

/**
 * Message formats used by the factories, the registry and related components.
 */
@InternalApi(since = "6.0.5")
public class MessagesComposer {

	/** Transverse constants */
	public static final String LOGGER_NAME = "syvirel.composer";

	/* Rtfactories */
	public static final String CONST_SETUP_ERR = "Could not setup factory constructors.";
	/**
	 * Two placeholders: {0} is the type whose default constructor was sought and {1} the
	 * parameters; 535 and 536 follow the same order.
	 */
	public static final String DEF_CONST_ERR = "An error occurred retrieving the default constructor for {0}, params={1}";
	public static final String TYPE_INST_ERR = "Factory instantiation error for {0} with params {1}";
	public static final String NO_CONST_MATCHING_PARAMS = "No constructor found for {0} with params {1}";

	/* ClassPathAnnotationProvider */
	public static final String CLASSPATH_PROVIDER_ERROR = "The classpath annotation provider failed to initialize scanning packages {0}";
	/**
	 * Takes one argument, the class that was scanned but added nothing to the Registry.
	 */
	public static final String CLASS_NO_CONTRIBUTION = "The following class did not bring any contribution to the Registry: {0}";
	public static final String CLASS_INTROSPECT_ERROR = "Could not introspect classes from {0}";
	/**
	 * The argument order is the class first, then the source it came from.
	 */
	public static final String CLASS_JAR_INTROSPECT_ERROR = "Could not introspect class {0} from {1}.";
	public static final String PACKAGE_SCAN_ERROR = "Error scanning classes in package: {0}";
	public static final String FILE_SCAN_ERROR = "Error scanning file: {0}";

	/* DefaultRegistry */
	public static final String REPLACE_CONTRIB = "Replacing {0} with {1}";
	/**
	 * Takes one argument, the contribution that was rejected; the three lines below each take only
	 * the type that has no implementation class.
	 */
	public static final String UNSUPPORTED_CONTRIB = "Unsupported contribution: {0}";
	public static final String IMPL_CLASS_NOT_FOUND = "Could not determine Quartet Type implementation class for {0}";
	public static final String PLUGIN_IMPL_CLASS_NOT_FOUND = "Could not determine Quartet Plugin implementation class for {0}";
	public static final String EXT_PLUGIN_IMPL_CLASS_NOT_FOUND = "Could not determine Quartet Extended Plugin implementation class for {0}";

	/**
	 * The logger is named after the class's fully qualified name, not after LOGGER_NAME, so each
	 * calling class gets its own logger under its package hierarchy.
	 */
	public static Logger getLogger(final Class<?> cls) {
		return Logger.getLogger(cls.getName());
	}

	/* Statistics */
	public static final String EXC_PROP_EXPRESSION = "Illegal property expression: {0}.";
	/**
	 * Takes the raw expression text that failed to parse as an integer.
	 */
	public static final String EXC_INT_EXPRESSION = "Cannot parse integer expression: {0}.";
	public static final String RO_PROPERTY = "Property does not define a setter and is read-only: {0}.";
	public static final String EXC_RECOMPILE_PROP = "Compiled properties cannot be recompiled.";
	/**
	 * {0} is the rejected query type and {1} the collection of supported types, so the caller must
	 * pass both.
	 */
	public static final String EXC_UNSUPPORTEDQUERY = "WRONG QUERY: The query of type {0} is unsupported. Queries supported are contained in: {1}.";
	public static final String EXC_CONTINUOUSQUERY_STOP = "An exception has been raised when stoping the continuous query {0}.";
	/**
	 * In this line and the next, {1} is the interface whose extended plugin value must be
	 * registered to support the query type in {0}.
	 */
	public static final String EXC_UNSUPPORTED_ATTACHED_QUERY = "The attached query of type {0} is not supported. You must register the corresponding extended plugin value of interface: {1}.";
	public static final String EXC_UNSUPPORTED_CONTINUOUS_QUERY = "The continuous query of type {0} is not implemented. You must register the corresponding extended plugin value of interface: {1}.";
	public static final String EXC_CONTINUOUS_QUERY_SAME_NAME = "The continuous query with the name {0} is already registered.";
	public static final String EXC_CONTINUOUS_QUERY_REGISTRATION = "Unable to register the continuous query {0} because an exception was raised.";

	/**
	 * The enable, disable and retrieval variants take only the statistic name; 572 is for a
	 * statistic that exists but whose retrieval threw.
	 */
	public static final String UNKOWN_STATISTIC_ENABLE = "Cannot enable statistic, the following statistic is unknown: {0}.";
	public static final String UNKOWN_STATISTIC_DISABLE = "Cannot disable statistic, the following statistic is unkown: {0}.";
	public static final String UNKOWN_STATISTIC_RETRIEVAL = "Cannot retrieve statistic, the following statistic is unkown: {0}.";
	public static final String EXC_STATISTIC_RETRIEVAL = "An exception occurred when retrieving the following statistic: {0}.";

	/* JMX */
	public static final String SAME_NAME_EXC_JMX_REGISTER = "A MBean with the same name {0} already exist in server {1}";
	/**
	 * The order is the MBean name first and the server second, matching the duplicate-name message
	 * above.
	 */
	public static final String EXC_JMX_REGISTER = "Issue while registering MBean {0} in server {1}";
	public static final String EXC_JMX_UNREGISTER = "Issue while unregistering MBean {0} from server {1}";
	/**
	 * Three arguments in this order: the operation invoked, its parameters, then the MBean.
	 */
	public static final String EXC_JMX_INVOKE = "An exception occurred when invoking {0} with parameters {1} on MBean {2}.";

	/* Others */

	// DSE
	public static final String EXC_EMPTY_PLUGIN = "The extended plugin associated with {0} does not exist or is empty.";
	/**
	 * {0} is the requested plugin type, {1} the owner of the extended plugin and {2} the known
	 * types offered as alternatives.
	 */
	public static final String EXC_NO_FACTORY_FOUND = "Unknown plugin type: {0}. The plugin types associated to {1} are: {2}.";
	// CodeAction
	public static final String EXC_INJECT_EP_FACTORY_USED = "Extended plugin {0} for {1} is being injected with properties, but the underlying factory has already been used {2} times.";

	// Filter
	public static final String EXC_FILTER_ACCESSOR_FAILED = "An error occurred when applying the accessor {0} to the input object {1}.";
	/**
	 * {0} is the condition and {1} the input, the reverse of the order used by the
	 * failed-comparison message below.
	 */
	public static final String EXC_FILTER_NOT_COMPARABLE = "Cannot use comparison condition {0} with non comparable input object {1}.";
	public static final String EXC_FILTER_FAILED_COMPARISON = "Failed comparison of input {0} in condition {1}.";
	/**
	 * Takes no arguments, so it can be used as is.
	 */
	public static final String EXC_NOT_SINGLE_CONDITION = "A NOT condition must contain exactly one sub-condition.";

	/* State agent */
	/** StateAgent exception formatter. See {@link StateAgentException} */
	public static final String EXC_WRONG_STATE_AGENT = "Invalid agent state: expected {0} but actually is {1}.";
	/** StateAgent exception formatter. See {@link StateAgentExceptionState} */
	public static final String EXC_AGENT_ILLEGAL_STATE = "Agent illegal state : {0}.";
	/** StateAgent exception formatter. See {@link StateAgentExceptionTransition} */
	public static final String EXC_AGENT_ILLEGAL_TRANSITION = "Agent illegal state transition detected: trying to change from {0} to {1} but the authorized previous states are {2}.";
	/** StateAgent exception formatter. See {@link StateAgentExceptionTransition} */
	public static final String EXC_AGENT_TRANSITION = "State transition {0} => {1} failed because of an internal exception.";

	/* Formatting and parsing */
	/** Formatting exception formatter. See {@link FormattingException} */
	public static final String EXC_FORMATTING = "Error formatting {0} with {1} on measure {2}";

	// Parsing exceptions
	public static final String EXC_PARSING = "Parsing of char sequence failed: {0}";
	/**
	 * {0} is the text that failed and {1} the date pattern tried.
	 */
	public static final String EXC_DATE_PARSING = "Date parsing of char sequence {0} failed. Date pattern was {1}.";
	public static final String EXC_NOT_EXPECTED_DATE = "Not expected date type ({0}). The value is {1}.";
	/**
	 * The expected length comes first, then the actual one, e.g. expected 3 but actually is 2.
	 */
	public static final String EXC_PARSE_VECTOR_LENGTH = "Parsing error: unexpected vector length. Expected {0} but actually is {1}";
	/**
	 * {1} is the vector index whose text could not be parsed.
	 */
	public static final String EXC_PARSE_VECTOR_AT_INDEX = "Parsing error: the parsing of sequence \"{0}\" failed for vector index {1}.";

	/**
	 * Neither mapped-tuple message takes arguments.
	 */
	public static final String MAPPEDTUPLE_NULL_TUPPLE = "The tuple in a mapped tuple cannot be null.";
	public static final String MAPPEDTUPLE_NULL_FACTORY = "The factory in a mapped tuple cannot be null.";
}
