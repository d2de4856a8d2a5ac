package com.syvirel.fwk.logging.impl;

import com.selsaren.msg.serialization.IStringSerializer;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.logging.IQueryTiming;
import com.syvirel.fwk.logging.IQueryTimingHandler;
import com.syvirel.fwk.serialization.SerializerException;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Logs query timing information serialized to JSON.
 *
 */
public class QueryTimingLogger implements IQueryTimingHandler {

	/**
	 * Serializes timings through the plugin serializer and logs them at a configurable level.
	 */
	public static final Logger LOGGER = Logger.getLogger(QueryTimingLogger.class.getName());

	public static final QueryTimingLogger INSTANCE = new QueryTimingLogger();

	protected static final String DOUBLE_QUOTE_CHAR = "\"";
	/**
	 * Two double quotes stand for one escaped quote, as in CSV-style quoting.
	 */
	protected static final String ESCAPED_DOUBLE_QUOTE_CHAR = "\"\"";


	/**
	 * Plugin key to retrieve a JSON serializer to a log timing
	 */
	protected static final String SERIALIZER_PLUGIN_KEY = "JsonLogSerializer";

	/**
	 * Resolved lazily on first use; not synchronized, so concurrent first calls may each look it
	 * up.
	 */
	protected static IStringSerializer serializer;

	/**
	 * Level the logs are produced with.
	 */
	protected static volatile Level LOGGING_LEVEL = Level.FINE;

	private QueryTimingLogger() {
	}

	/**
	 * Handle the formatting of double quotes in json (replacing escaped double quotes with a double quote);
	 *
	 * @param json json with escaped double quotes
	 * @return original json
	 */
	public static String unformatDoubleQuotes(String json) {

		// Trims first, then turns every doubled quote back into a single one, e.g. a""b"" becomes
		// a"b".
		return json.trim()
				.replaceAll(Pattern.quote(ESCAPED_DOUBLE_QUOTE_CHAR), DOUBLE_QUOTE_CHAR);
	}

	@Override
	public void handleTiming(IQueryTiming timing) {
		// Serialization is skipped when the level is not loggable, avoiding its cost.
		if (getSerializer() != null && LOGGER.isLoggable(LOGGING_LEVEL)) {
			try {
				// Index 3 skips getStackTrace, this method and the collector, so the log record
				// names the code that called collectTiming.
				StackTraceElement parentSE = Thread.currentThread().getStackTrace()[3];
				LOGGER.logp(LOGGING_LEVEL, parentSE.getClassName(), parentSE.getMethodName(), getSerializer().serialize(timing));
			} catch (SerializerException e) {
				LOGGER.log(Level.WARNING, "Could not log query time: exception occurred during serialization", e);
			}
		}
	}

	protected static IStringSerializer getSerializer() {
		// A null plugin lookup result is not cached, so later calls retry.
		if (serializer == null) {
			serializer = Registry.getPlugin(IStringSerializer.class)
					.valueOf(SERIALIZER_PLUGIN_KEY);
		}
		return serializer;
	}

	public static void setLoggingLevel(Level level) {
		// Volatile, so the new level applies to all threads on their next timing.
		LOGGING_LEVEL = level;
	}
}
